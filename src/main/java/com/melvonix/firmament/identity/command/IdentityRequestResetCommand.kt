/*
 * Queues a reset request command for an Identity and passes the caller's completion to it
 * unchanged.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

fun Identity.requestReset(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        val command = RequestResetCommand(this, completion)
        CommandManager.shared.addToQueue(command)
    } catch (err: Permissions.ExecuteException) {
        // The completion gets this identity, no JSON and the error; other exceptions propagate to
        // the caller.
        completion?.invoke(this, null, err)
    }
}
