package com.melvonix.firmament.installation

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

/**
 * A subclass of [OMCommand], class of command to remove a channel from the list of push channels.
 *
 * @param receiver The object on which the command is executed on.
 * @param channel The channel that the receiver unsubscribe from.
 * @param completion The callback that is invoked when the command is completed successfully or
 * unsuccessfully.
 * @property commandName The name of this command.
 */
internal class UnsubscribeFromChannelCommand(
		receiver: Installation, channel: PushChannel, completion: ((Installation?, JSONObject?, Exception?) -> Unit)?
): OMCommand<Installation>(receiver, completion) {

	/**
	 * The name of this command.
	 */
	override val commandName: String = "unsubscribe_from_channel"

	/**
	 * An OM reference to the channel that the receiver unsubscribe from.
	 */
	private val channel = OMReference(channel)

	/**
	 * Creates a JSON object that represents the data in this command, including a reference to
	 * [channel].
	 *
	 * @return A JSON object containing the data in this instance.
	 */
	override fun toJson(): JSONObject {
		// Builds on the base command's JSON so its shared fields stay in the payload.
		val json = super.toJson()

		// The channel is sent as the reference captured when the command was built, not as the
		// full object.
		json.put("channel", channel.toJson())

		return json
	}

}
