/*
 * Defines update_challenge for an Identity, sending the receiver's current challenge beside the
 * caller's new one in the JSON body. Sending is left to OMCommand.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import org.json.JSONObject

class UpdateChallengeCommand(receiver: Identity, private val newChallenge: String, completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<Identity>(receiver, completion) {

  override val commandName = "update_challenge"

  /**
   * Throws RequiredParameterException at construction when receiver.challenge is null.
   */
  private val currentChallenge: String = receiver.challenge ?: throw OMCommand.RequiredParameterException("currentChallenge")

  override fun toJson(): JSONObject {
    return super.toJson().put("currentChallenge", currentChallenge).put("newChallenge", newChallenge)
  }

}
