/*
 * Defines the deactivate command for a User and adds the caller's reason to the base command's
 * JSON payload.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User
import org.json.JSONObject

/**
 * A command to deactivate a User.
 */
internal class DeactivateCommand(
    receiver: User,
    private val reason: String,
    completion: ((User?, JSONObject?, Exception?) -> Unit)?
): OMCommand<User>(receiver, completion) {

    override val commandName: String get() = "deactivate"

    override fun toJson(): JSONObject {
        // put returns the same JSONObject, so the chain keeps the base fields.
        return super.toJson().put("reason", reason)
    }
}
