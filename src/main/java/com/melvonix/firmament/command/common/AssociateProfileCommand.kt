package com.melvonix.firmament.command.common

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

/**
 * A command to associate a profile with an object.
 *
 * @property profile an [OMReference] to the profile to be associated
 */
internal open class AssociateProfileCommand<ReceiverType: OMObject>(
    receiver: ReceiverType,
    profile: Profile,
    completion: OMObjectCompletion<ReceiverType>?
): OMCommand<ReceiverType>(
    receiver = receiver,
    completion = completion
) {
    /**
     * Stored as an OMReference, so toJson writes the reference's JSON under "profile".
     */
    private val profile: OMReference<Profile> = OMReference(profile)

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("profile", profile.toJson())
    }
}
