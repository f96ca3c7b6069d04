package com.melvonix.firmament.installation.push

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

/**
 * Sends a push message to all installations that are associated with the
 * push channel.
 *
 * @param message the message to send via the action
 * @param completion a closure that will be called when the action returned a
 *      result or could not be executed
 */
fun PushChannel.publishMessage(
    message: String,
    completion: ((PushChannel?, JSONObject?, Exception?) -> Unit)? = null
) {
    // A Permissions.ExecuteException goes to the completion with a null result instead of
    // propagating; other exceptions still propagate.
    try {
        val command = PublishMessageCommand(this, message, completion)
        CommandManager.shared.addToQueue(command)
    } catch (error: Permissions.ExecuteException) {
        completion?.invoke(this, null, error)
    }
}
