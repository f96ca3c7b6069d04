/*
 * Sends the receiver's current object to the API as a PATCH on its path plus id, and loads the
 * object first when it isn't in memory. The caller's two-argument completion is wrapped into the
 * command's three-argument callback, which drops the server response.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONObject

class UpdateCommand<T : OMObject>(
    receiver: T,
    completion: ((
        receiver: T?,
        error: Exception?
    ) -> Unit)? = null
) : OMCommand<T>(receiver, { updatedObject, _, error ->
    // Adapts the two-argument completion to the command's three-argument form
    completion?.invoke(updatedObject, error)
}) {
    override fun execute() {
        val actualObject = receiver.actualObject
        if (actualObject == null) {
            // A non-null load result runs execute again. A null one passes the load error to the
            // completion, and no request is sent.
            receiver.load { loadedObject: T?, error: Exception? ->
                if (loadedObject != null) {
                    execute()
                } else {
                    completion?.invoke(loadedObject, null, error)
                }
            }
            return
        }
        val path = ClientPath("${receiver.path}/${receiver.id}")
        val json = actualObject.toJson()

        val apiClient = OMUniverse.shared().apiClient
        // When no API client is set, no request is made and the completion is never called. On
        // reply, the completion gets the object that was sent, not one parsed from the response.
        apiClient?.send(
            RequestMethod.PATCH,
            path,
            json
        ) { response: JSONObject?, error: OMApiError? ->
            completion?.invoke(actualObject, response, error)
        }
    }
}
