package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.universe.OMUniverse
import java.util.Date
import kotlin.reflect.KProperty1

// True when the profile's availability date is on or before the start of today.
val MemberProfile?.isAvailable: Boolean
    get() {
        // Null profile or missing date gives false. Midnight today counts as available, but 09:00
        // today does not.
        return this?.availableFrom?.let { it.time <= Date().startOfDay().time } ?: false
    }

// The first of the user's profiles that resolves to a MemberProfile in the universe.
val User.memberProfile: MemberProfile?
    get() {
        profiles?.let {
            // Profiles are tried in order. Ids that do not resolve to a MemberProfile are skipped.
            for (i in 0..<it.size) {
                OMUniverse.shared().find(it[i].id, MemberProfile::class)?.let {
                    return it
                }
            }
        }
        // Reached when the user has no profiles or none of them resolve.
        return null
    }

val MemberProfile.defaultIncludes: Array<KProperty1<MemberProfile, *>>
    get() {
        return arrayOf(
            MemberProfile::photo,
            MemberProfile::curriculumVitae,
            MemberProfile::designations,
        )
    }
