package com.melvonix.firmament.installation

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

/**
 * A subclass of [OMCommand], class of command to remove all the subscriptions of the installation.
 *
 * @param receiver The object on which the command is executed on.
 * @param completion The callback that is invoked when the command is completed successfully or
 * unsuccessfully.
 * @property commandName The name of this command.
 */
internal class RemoveAllSubscriptionsCommand(receiver: Installation, completion: ((Installation?, JSONObject?, Exception?) -> Unit)?) :
		OMCommand<Installation>(receiver, completion) {

	/**
	 * The name of this command.
	 */
	override val commandName: String = "remove_all_subscriptions"

}
