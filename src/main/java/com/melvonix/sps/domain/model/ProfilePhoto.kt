/*
 * Wraps an uploaded image as a file object tied to the profile that owns it. It can be built from
 * a local file, which links both the owner profile and the owner's user id, or rebuilt from JSON,
 * which restores only a reference to the owner. The JSON form adds an "ownerProfile" entry to the
 * base file fields.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import org.json.JSONObject
import java.io.File

class ProfilePhoto : OMFile {
    /**
     * The companion supplies the "profile_photos" path that universe sync uses for this type.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "profile_photos"
    }

    override var objectType: String = "profile_photo"

    var ownerProfile: OMReference<Profile>

    /**
     * JPEG is assumed when no MIME type is passed.
     */
    constructor(ownerProfile: Profile, file: File, mimetype: String = "image/jpeg") : super(file, mimetype) {
        this.ownerProfile = OMReference<Profile>(ownerProfile)
        // File ownership is keyed to the profile's user, not to the profile itself.
        this.ownerUuid = ownerProfile.user.id
    }

    /**
     * Restores the file from its JSON representation.
     *
     * @param json The JSON object to create the instance from.
     */
    constructor(json: JSONObject) : super(json) {
        // A missing "ownerProfile" object or "id" makes getJSONObject or getString throw, so a
        // photo cannot be restored without its owner.
        val ownerProfileJson = json.getJSONObject("ownerProfile")
        val ownerProfileId = ownerProfileJson.getString("id").getUuidOrThrow()
        this.ownerProfile = OMReference<Profile>(ownerProfileId, Profile::class)
    }

    /**
     * Converts the instance to its JSON representation.
     */
    override fun toJson(): JSONObject {
        // Stored as an object so the JSON constructor can read its "id" back.
        return super.toJson().put("ownerProfile", ownerProfile.toJson())
    }
}
