/*
 * Sends a reset code together with a challenge to the receiver identity's reset_challenge
 * endpoint. It returns the receiver's actualObject and the raw response to the completion.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class ResetChallengeCommand(receiver: Identity, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<Identity>(receiver, completion) {

  override val commandName = "reset_challenge"

  /**
   * Construction throws RequiredParameterException when the receiver lacks a reset code, so no
   * command is queued without one; this check runs before the challenge check.
   */
  private val resetCode: String = receiver.resetCode ?: throw OMCommand.RequiredParameterException("resetCode")

  /**
   * Likewise throws when receiver.challenge is null.
   */
  private val challenge: String = receiver.challenge ?: throw OMCommand.RequiredParameterException("challenge")

  override fun toJson(): JSONObject {
    return super.toJson().put("resetCode", resetCode).put("challenge", challenge)
  }

  override fun execute() {
    // Falls back to receiver.id when actualObject or its identifier is null.
    val path = ClientPath("${receiver.path}/${receiver.actualObject?.identifier ?: receiver.id}/$commandName")

    OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) { response, error ->
      completion?.invoke(receiver.actualObject, response, error)
    }
  }

}
