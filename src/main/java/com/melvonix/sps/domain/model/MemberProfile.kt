/*
 * Models a member's profile on top of the shared Profile type. It holds contact, residence,
 * availability and language fields, plus references to a vita, a photo and designations. A profile
 * is built either from a User, with empty lists and isVerified false, or from a JSON object, and
 * toJson writes it back in the same key layout, so the JSON constructor and toJson must change
 * together. Designation references are sorted by their resolved title both when read and before
 * each write, and equality compares the two serialized forms. Two extension properties answer
 * availability and find a user's member profile through the shared universe.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.serialization.getUuidOrThrow
import com.melvonix.firmament.universe.OMUniverse
import java.util.Date
import kotlin.reflect.KProperty1
import org.json.JSONArray
import org.json.JSONObject

class MemberProfile : Profile {

    /**
     * Starts an unverified profile with no designations or languages; every other field stays null
     * or zero until set.
     */
    constructor(user: User) : super(user) {
        designations = mutableListOf()
        languages = mutableListOf()
        isVerified = false
    }

    override var objectType: String = "member_profile"
    val isVerified: Boolean

    var name: String? = null

    var availableFrom: Date? = null

    var availabilityLastUpdated: Date? = null

    var profileNotes: String? = null

    var adminRemarks: String? = null

    var phone2: String? = null

    var phone1: String? = null

    var phone3: String? = null

    var cityResidence: String? = null

    var countryResidence: String? = null

    var nationality: String? = null

    var experienceLevel: String? = null

    var curriculumVitae: OMReference<SpsVita>? = null

    var designationCount: Int = 0

    var photo: OMReference<ProfilePhoto>? = null

    var languages: MutableList<String> = mutableListOf()

    var designations: MutableList<OMReference<SpsDesignation>> = mutableListOf()

    /**
     * Requires an isVerified boolean, since getBoolean throws when it is missing; the other string
     * fields are optional and become null when absent.
     */
    constructor(json: JSONObject) : super(json) {
        isVerified = json.getBoolean("isVerified")
        name = json.optStringOrNull("name")
        availableFrom = json.optString("availableFrom").getDateFromIso8601FormatOrNull()
        availabilityLastUpdated = json.optString("availabilityLastUpdated").getDateFromIso8601FormatOrNull()
        profileNotes = json.optStringOrNull("profileNotes")
        adminRemarks = json.optStringOrNull("adminRemarks")
        phone2 = json.optStringOrNull("phone2")
        phone1 = json.optStringOrNull("phone1")
        phone3 = json.optStringOrNull("phone3")
        cityResidence = json.optStringOrNull("cityResidence")
        countryResidence = json.optStringOrNull("countryResidence")
        nationality = json.optStringOrNull("nationality")
        experienceLevel = json.optStringOrNull("experienceLevel")
        // The JSONArray branch keeps only string entries, blank ones included, while the List
        // branch drops blank strings; anything else gives an empty list. Example: ["en", 3, ""]
        // reads as ["en", ""].
        val langs = json.opt("languages")
        languages = if (langs is JSONArray) {
            val list = mutableListOf<String>()
            for (i in 0 until langs.length()) {
                (langs.opt(i) as? String)?.let { list.add(it) }
            }
            list
        } else if (langs is List<*>) {
            mutableListOf<String>().apply {
                @Suppress("UNCHECKED_CAST")
                addAll((langs as List<String>).filter { it.isNotBlank() })
            }
        } else {
            mutableListOf()
        }

        // A reference object must carry an id string, or getString throws and the whole profile
        // fails to load.
        json.optJSONObject("curriculumVitae")?.let {
            curriculumVitae = OMReference(
                it.getString("id").getUuidOrThrow(),
                SpsVita::class,
            )
        }

        // Read separately from the designations array, so the count can differ from the number of
        // references; isSetupRequired looks only at this count.
        designationCount = json.optInt("designationCount", 0)

        val designationsArray = json.optJSONArray("designations")
        val resultList = mutableListOf<OMReference<SpsDesignation>>()
        if (designationsArray != null) {
            for (i in 0 until designationsArray.length()) {
                (designationsArray.opt(i) as? JSONObject)?.let {
                    resultList.add(
                        OMReference(
                            it.getString("id").getUuidOrThrow(),
                            SpsDesignation::class,
                        )
                    )
                }
            }
        }
        designations = resultList
        if (designations.size > 1) {
            // Sorts by the resolved designation's title; references whose object is not found have
            // a null title and sort first.
            designations.sortBy { it.actualObject?.title }
        }

        json.optJSONObject("photo")?.let {
            photo = OMReference(
                it.getString("id").getUuidOrThrow(),
                ProfilePhoto::class,
            )
        }
    }

    override fun toJson(): JSONObject {
        // Sorts the live list in place, so serializing, and therefore equals, reorders
        // designations as a side effect.
        if (designations.size > 1) {
            designations.sortBy { it.actualObject?.title }
        }
        return super.toJson()
            .put("isVerified", isVerified)
            .put("name", name ?: JSONObject.NULL)
            .put("availableFrom", availableFrom?.getIso8601Format() ?: JSONObject.NULL)
            .put("availabilityLastUpdated", availabilityLastUpdated?.getIso8601Format() ?: JSONObject.NULL)
            .put("profileNotes", profileNotes ?: JSONObject.NULL)
            .put("adminRemarks", adminRemarks ?: JSONObject.NULL)
            .put("phone2", phone2 ?: JSONObject.NULL)
            .put("phone1", phone1 ?: JSONObject.NULL)
            .put("phone3", phone3 ?: JSONObject.NULL)
            .put("cityResidence", cityResidence ?: JSONObject.NULL)
            .put("countryResidence", countryResidence ?: JSONObject.NULL)
            .put("nationality", nationality ?: JSONObject.NULL)
            .put("experienceLevel", experienceLevel ?: JSONObject.NULL)
            .put("languages", JSONArray(languages.filter { it.isNotBlank() }.sortedBy { it }))
            .put("curriculumVitae", curriculumVitae?.toJson())
            .put("designations", JSONArray().also { array -> designations.forEach { array.put(it.toJson()) } })
            .put("designationCount", designationCount)
            .put("photo", photo?.toJson())
    }

    /**
     * Any single gap means setup is still needed; only when all checks pass does the parent's rule
     * decide. Name, nationality and experience level accept a whitespace-only value, but phone1
     * does not: phone1 = " " returns true.
     */
    override val isSetupRequired: Boolean get() {
        if (name.isNullOrEmpty()) return true
        if (nationality.isNullOrEmpty()) return true
        if (designationCount == 0) return true
        if (phone1.isNullOrBlank()) return true
        if (experienceLevel.isNullOrEmpty()) return true
        return super.isSetupRequired
    }

    override fun equals(other: Any?): Boolean {
        val otherTyped = other as? MemberProfile ?: return false
        // Equal only when both serialized strings match, which covers every written field
        // including the parent's.
        return otherTyped.toJson().toString() == this.toJson().toString()
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "member_profiles"

        /**
         * Lists the three reference-valued properties: photo, curriculumVitae and designations.
         */
        val defaultIncludes: Array<KProperty1<MemberProfile, *>> = arrayOf(
            MemberProfile::photo,
            MemberProfile::curriculumVitae,
            MemberProfile::designations,
        )
    }
}

// True when the profile's availability date is on or before the start of today.
val MemberProfile?.isAvailable: Boolean
    get() {
        // A null profile or a null date gives false; a date later today is after the start of
        // today, so it reads as not yet available.
        return this?.availableFrom?.let { it.time <= Date().startOfDay().time } ?: false
    }

// The first of the user's profiles that resolves to a MemberProfile in the universe.
val User.memberProfile: MemberProfile?
    get() {
        // A null profile list gives null, and profiles that the universe cannot find as a
        // MemberProfile are skipped.
        profiles?.let {
            for (i in 0..<it.size) {
                OMUniverse.shared().find(it[i].id, MemberProfile::class)?.let {
                    return it
                }
            }
        }
        return null
    }
