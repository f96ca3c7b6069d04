/*
 * Queues a command carrying the new challenge for this Identity. A permission failure while
 * creating or queueing it goes to the completion with no JSON.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

fun Identity.updateChallenge(newChallenge: String, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    try {
        val command = UpdateChallengeCommand(this, newChallenge, completion)
        CommandManager.shared.addToQueue(command)
    } catch (err: Permissions.ExecuteException) {
        completion?.invoke(this, null, err)
    }
}
