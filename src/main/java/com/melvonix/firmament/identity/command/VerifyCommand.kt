/*
 * VerifyCommand POSTs the identity's verification code to that identity's verify endpoint. If the
 * response deserializes to a Session, it releases the current actual object and passes the session
 * to the universe before reporting. The completion sees four outcomes: a transport failure, the
 * session path, a response without a session, or a deserialization error.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

class VerifyCommand(
  receiver: Identity,
  completion: ((identity: Identity?, responseBody: JSONObject?, error: Exception?) -> Unit)?
) : OMCommand<Identity>(receiver, completion) {
  override val commandName = "verify"
  /**
   * This is evaluated at construction, so a command cannot be built while verificationCode is
   * null.
   */
  private val verificationCode: String = receiver.verificationCode
    ?: throw OMCommand.RequiredParameterException("verificationCode")

  override fun toJson(): JSONObject = super.toJson()
    .put("verificationCode", verificationCode)

  override fun execute() {
    // For example, path "identities" and identifier "abc" give "identities/abc/verify". When
    // actualObject or its identifier is null, the receiver's id is used instead.
    val requestPath =
        ClientPath("${receiver.path}/${receiver.actualObject?.identifier ?: receiver.id}/${commandName}")
    OMUniverse.shared().apiClient?.send(
        method = RequestMethod.POST, path = requestPath, body = this.toJson()) {
        responseBody, error ->
      if (responseBody == null || error != null) {
        completion?.invoke(null, responseBody, error)

        return@send
      }

      try {
        val session = OMUniverse
            .shared()
            .apiClient
            ?.objectsFromResponse(Session::class, responseBody)
            ?.firstOrNull()

        if (session != null) {
          // The completion reads receiver.actualObject only after processSessionResponse finishes,
          // so it reports whichever object is attached at that point.
          receiver.actualObject?.let { OMUniverse.shared().release(it) }

          OMUniverse.shared().processSessionResponse(
              session = session,
              completion = { exception ->
                completion?.invoke(receiver.actualObject, responseBody, exception)
              }
          )
        } else {
          // If the response has no session, it is still reported as success with a null error.
          completion?.invoke(receiver.actualObject, responseBody, null)
        }

      } catch (e: DeserializationException) {
        completion?.invoke(null, responseBody, e)
      }
    }
  }
}
