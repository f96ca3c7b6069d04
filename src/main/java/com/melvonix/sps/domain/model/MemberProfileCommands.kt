package com.melvonix.sps.domain.model

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

/**
 * Queues a `set_designations` command that replaces the designations
 * of this member profile.
 *
 * @param designations The designations that should replace the current ones.
 * @param completion Optional completion callback.
 */
fun MemberProfile.updateDesignations(
    designations: List<OMReference<SpsDesignation>> = this.designations,
    completion: ((MemberProfile, JSONObject?, Exception?) -> Unit)? = null
) {
    // The receiver is captured so the completion and the error path both refer to this profile.
    val profile = this
    try {
        // The caller's completion is forwarded whether or not the command failed.
        val command = MemberProfileSetDesignationsCommand(profile, designations) { updatedProfile, json, error ->
            if (error == null) {
                profile.designations = designations.toMutableList()
            }
            completion?.invoke(updatedProfile ?: profile, json, error)
        }
        CommandManager.shared.addToQueue(command)
    } catch (error: Permissions.ExecuteException) {
        completion?.invoke(profile, null, error)
    }
}
