/*
 * Defines the suspend command for a User and adds the caller's reason to the JSON body from
 * OMCommand. It keeps the base class's execute.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User
import org.json.JSONObject

class SuspendCommand(receiver: User, private val reason: String, completion: ((User?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<User>(receiver, completion) {

  override val commandName = "suspend"

  override fun toJson(): JSONObject {
    return super.toJson().put("reason", reason)
  }

}
