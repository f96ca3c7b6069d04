/*
 * Renews a session by posting its refresh token to sessions/{id}/renew, then decodes the first
 * Session in the response and hands it to the completion. Before that, it stores in
 * Session.timeDrift how far the server's modifiedAt lies from the device time taken just before
 * sending. If decoding throws DeserializationException, the completion gets a null session with
 * that exception.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.Date

class RenewCommand(receiver: Session, completion: ((Session?, JSONObject?, Exception?) -> Unit)? = null) : OMCommand<Session>(receiver, completion) {

  override val commandName = "renew"

  /**
   * Read once when the command is built, so toJson sends the token the session held at that
   * moment.
   */
  private val refreshToken = receiver.refreshToken

  override fun toJson(): JSONObject {
    return super.toJson().put("refreshToken", refreshToken)
  }

  override fun execute() {
    val path = ClientPath("sessions/${receiver.id}/$commandName")

    // Taken before the request goes out; e.g. modifiedAt 10500 ms against 10000 ms here gives
    // timeDrift 500.
    val clientDate = Date()

    OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, toJson()) { response, error ->
      if (response != null && error == null) {
        try {
          val session = OMUniverse.shared().apiClient?.objectsFromResponse(Session::class, response)?.firstOrNull()
          // Offset between the server's clock and this device's clock
          session?.modifiedAt?.let { modifiedAt ->
            Session.timeDrift = modifiedAt.time - clientDate.time
          }
          completion?.invoke(session, response, error)
        } catch (deserializationException: DeserializationException) {
          completion?.invoke(null, response, deserializationException)
        }
      } else {
        // Runs for a null response or any error; no session is decoded.
        completion?.invoke(null, response, error)
      }
    }
  }

}
