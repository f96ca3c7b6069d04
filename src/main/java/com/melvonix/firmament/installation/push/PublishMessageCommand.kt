/*
 * Describes a publish-message command for a push channel, whose JSON payload carries the message
 * text.
 */
package com.melvonix.firmament.installation.push

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

internal class PublishMessageCommand(
    receiver: PushChannel,
    private val message: String,
    completion: ((PushChannel?, JSONObject?, Exception?) -> Unit)?
) : OMCommand<PushChannel>(receiver, completion) {
    override val commandName: String = "publish_message"

    override fun toJson(): JSONObject {
        // Adds the message under "message" to the JSON built by OMCommand.
        return super.toJson().put("message", message)
    }
}
