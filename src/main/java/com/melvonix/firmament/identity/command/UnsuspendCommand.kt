/*
 * Defines the unsuspend command for a User, setting only the command name and keeping OMCommand's
 * default body and execution.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User
import org.json.JSONObject

class UnsuspendCommand(receiver: User, completion: ((User?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<User>(receiver, completion) {

  override val commandName = "unsuspend"

}
