/*
 * Deletes the receiver on the server, passes the outcome to the caller's completion without the
 * response body, then releases the object from the shared universe if no error came back.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * A command to delete an object.
 */
internal class DeleteCommand<ReceiverType: OMObject> internal constructor(
    receiver: ReceiverType,
    completion: OMObjectErrorCompletion<ReceiverType>? = null
): OMCommand<ReceiverType>(
    receiver = receiver,
    completion = { obj, _, error -> completion?.invoke(obj, error) }
) {
    override fun execute() {
        // Targets a single item, so a receiver path "om_factories" with id X gives
        // "om_factories/X".
        val path = ClientPath(
            this.receiver.path + "/" + this.receiver.id
        )
        OMUniverse.shared().apiClient?.send(
            method = RequestMethod.DELETE,
            path = path,
            completion = { response: JSONObject?, error: OMApiError? ->
                this.completion?.invoke(this.receiver.actualObject, response, error)
                if (error == null) {
                    // This runs after the completion, so the callback still sees the object held;
                    // a failed delete leaves it held.
                    OMUniverse.shared().release(this.receiver.actualObject)
                }
            }
        )
    }
}
