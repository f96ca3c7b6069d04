/*
 * Overrides execution to POST an extend request for a Session. It then parses the returned Session
 * and derives the clock drift between server and device from its modifiedAt before calling the
 * completion.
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

/**
 * A command to extend a Session.
 */
internal class ExtendCommand(
    receiver: Session,
    completion: ((Session?, JSONObject?, Exception?) -> Unit)?

): OMCommand<Session>(receiver, completion) {
    override val commandName: String get() = "extend"

    override fun execute() {
        val path = ClientPath("sessions/${this.receiver.id}/${this.commandName}")

        // Record the time value locally so we can compare with the server to adjust for time drift.
        val now = Date()

        // If no apiClient is set, the safe call skips the request and the completion is never
        // invoked.
        OMUniverse.shared().apiClient?.send(RequestMethod.POST, path, this.toJson()) { json, error ->
            if (json != null && error == null) {
                try {
                    val result = OMUniverse.shared().apiClient?.objectsFromResponse(Session::class, json)?.firstOrNull()
                    result?.modifiedAt?.let {
                        // Drift is server time minus the device time taken before sending, so it
                        // also includes request latency. For example, a server stamp 5000 ms ahead
                        // gives +5000.
                        Session.timeDrift = it.time - now.time
                    }
                    this.completion?.invoke(result, json, error)
                } catch (err: DeserializationException) {
                    // Only deserialization failures are caught; the raw json still reaches the
                    // completion.
                    this.completion?.invoke(null, json, err)
                }
            } else {
                this.completion?.invoke(null, json, error)
            }
        }
    }
}
