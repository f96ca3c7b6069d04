/*
 * Models a user that is built from a JSON object and written back with toJson, holding a status
 * and nullable lists of references to identities, groups and profiles. The constructor reads a
 * "profiles" array when that key is present and falls back to a single legacy "profile" object
 * otherwise. The deprecated profile setter keeps profiles in step with the single reference, and
 * claimProfile appends a reference only when its id is not already listed.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import com.melvonix.firmament.universe.DeserializationException

import org.json.JSONArray
import org.json.JSONObject

class User : Party {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "users"
    }

    enum class Status(val rawValue: String) {
        ACTIVE("active"),
        SUSPENDED("suspended"),
        DEACTIVATED("deactivated"),

        ;

        companion object {
            /**
             * Matching is exact and case-sensitive, so "Active" or an empty string throws
             * DeserializationException instead of falling back to a default.
             */
            fun withRawValue(rawValue: String): Status {
                return when (rawValue) {
                    ACTIVE.rawValue -> ACTIVE
                    SUSPENDED.rawValue -> SUSPENDED
                    DEACTIVATED.rawValue -> DEACTIVATED
                    else -> throw DeserializationException("Unidentified Status: $rawValue")
                }
            }
        }
    }

    override var objectType = "user"
    var status = Status.ACTIVE
    var identities: MutableList<OMReference<Identity>>? = null
    var groups: MutableList<OMReference<Group>>? = null
    var profiles: MutableList<OMReference<Profile>>? = null

    // region: Deprecations

    @Deprecated(
        "User now can have more than one Profile. For convenience of adding profile, use claimProfile().",
        ReplaceWith("profiles"))
    var profile: OMReference<Profile>? = null
        set(value) {
            // Adds the new reference, or removes the previous one when cleared
            profiles = (profiles ?: mutableListOf()).let {
                if (value == null) {
                    // Inside the setter, this.profile still returns the old reference because the
                    // backing field is assigned only at the end, so clearing removes the
                    // previously set profile by id. If profiles was null, the search finds nothing
                    // and the new empty list stays empty.
                    val index = this.profiles?.indexOfFirst { it.id == this.profile?.id } ?: -1
                    if (index != -1) {
                        it.removeAt(index)
                    }
                } else {
                    // Adding is skipped when a reference with the same id is already listed, so
                    // setting the same profile twice leaves one entry.
                    if (it.firstOrNull { it.id == value.id } == null) {
                        it.add(value)
                    }
                }
                it
            }
            field = value
        }

    // endregion

    constructor() : super()

    constructor(json: JSONObject) : super(json) {
        // getString throws when "status" is missing, so every serialized user must carry a status.
        status = Status.withRawValue(
            json.getString("status")
        )
        identities = json.optJSONArray("identities")?.let { array ->
            val references = mutableListOf<OMReference<Identity>>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped, but an object without an "id"
                // string makes getString throw.
                val reference = (array.opt(i) as? JSONObject)
                    ?.let {
                        OMReference<Identity>(
                            id = it.getString("id").getUuidOrThrow(),
                            objectTypeClass = Identity::class
                        )
                    }
                reference?.let { references.add(it) }
            }
            references
        }
        groups = json.optJSONArray("groups")?.let { array ->
            val references = mutableListOf<OMReference<Group>>()
            for (i in 0 until array.length()) {
                val reference = (array.opt(i) as? JSONObject)
                    ?.let {
                        OMReference<Group>(
                            id = it.getString("id").getUuidOrThrow(),
                            objectTypeClass = Group::class
                        )
                    }
                reference?.let { references.add(it) }
            }
            references
        }
        // "profiles" wins whenever the key exists, even if its value is JSON null, in which case
        // profiles stays null and any "profile" key is ignored.
        if (json.has("profiles")) {
            profiles = json.optJSONArray("profiles")?.let { array ->
                val references = mutableListOf<OMReference<Profile>>()
                for (i in 0 until array.length()) {
                    val reference = (array.opt(i) as? JSONObject)
                        ?.let {
                            OMReference<Profile>(
                                id = it.getString("id").getUuidOrThrow(),
                                objectTypeClass = Profile::class
                            )
                        }
                    reference?.let { references.add(it) }
                }
                references
            }
        } else if (json.has("profile")) {
            // Going through the deprecated setter also adds the reference to profiles, so
            // {"profile":{"id":X}} yields a profiles list of [X].
            profile = json.optJSONObject("profile")?.let {
                OMReference<Profile>(
                    id = it.getString("id").getUuidOrThrow(),
                    objectTypeClass = Profile::class
                )
            }
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put(
                "identities",
                JSONArray().also { array ->
                    this.identities?.forEach { array.put(it.toJson()) }
                }
            )
            .put(
                "groups",
                JSONArray().also { array ->
                    this.groups?.forEach { array.put(it.toJson()) }
                }
            )
            .put("status", this.status.rawValue)
            .put(
                "profiles",
                this.profiles?.let { JSONArray() }?.also {
                    this.profiles?.forEach { reference -> it.put(reference.toJson()) }
                } ?: JSONObject.NULL
            )
    }

}

/**
 * Because T is reified, the stored reference records the caller's concrete Profile subtype,
 * whereas references read from JSON always record Profile::class. toMutableList copies the list,
 * so profiles is replaced with a new list rather than changed in place.
 */
inline fun <reified T : Profile> User.claimProfile(profile: T) {
    if (this.profiles?.firstOrNull { it.id == profile.id } != null) {
        return
    }
    this.profiles = (this.profiles ?: mutableListOf())
        .toMutableList()
        .also { it.add(OMReference<Profile>(id = profile.id, objectTypeClass = T::class)) }
}
