/*
 * Asks the server to issue a verification code by posting, with no body, to the receiver
 * identity's request_verification_code endpoint. The receiver's actualObject is returned unchanged
 * with the raw response.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class RequestVerificationCodeCommand(receiver: Identity, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<Identity>(receiver, completion) {

  override val commandName = "request_verification_code"

  override fun execute() {
    // The identifier from actualObject wins over receiver.id when both exist.
    val path = ClientPath("${receiver.path}/${receiver.actualObject?.identifier ?: receiver.id}/$commandName")

    OMUniverse.shared().apiClient?.send(RequestMethod.POST, path) { response, error ->
      completion?.invoke(receiver.actualObject, response, error)
    }
  }

}
