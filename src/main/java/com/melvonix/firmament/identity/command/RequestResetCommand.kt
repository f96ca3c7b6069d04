/*
 * Posts the command's JSON body to the receiver identity's request_reset endpoint. It passes the
 * receiver's actualObject, the raw response and the error to the completion, without parsing the
 * response.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class RequestResetCommand(receiver: Identity, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<Identity>(receiver, completion) {

  override val commandName = "request_reset"

  override fun execute() {
    // The path uses actualObject's identifier when present and falls back to receiver.id
    // otherwise.
    val path = ClientPath("${receiver.path}/${receiver.actualObject?.identifier ?: receiver.id}/$commandName")

    OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) { response, error ->
      completion?.invoke(receiver.actualObject, response, error)
    }
  }

}
