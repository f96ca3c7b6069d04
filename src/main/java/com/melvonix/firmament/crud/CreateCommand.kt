package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * A command to insert a new object.
 */
internal class CreateCommand<ReceiverType : OMObject> internal constructor(
    receiver: ReceiverType,
    completion: OMObjectErrorCompletion<ReceiverType>? = null
) : OMCommand<ReceiverType>(
    receiver = receiver,
    completion = { obj, _, error -> completion?.invoke(obj, error) }
) {
    override fun execute() {
        // If the receiver object is not loaded, load it then try again.
        val actualObject: ReceiverType? = this.receiver.actualObject
        // An unloaded receiver is loaded first and execute runs again; a failed load ends the
        // command with the load error and no response.
        if (actualObject == null) {
            this.receiver.load { obj, error ->
                if (obj != null) {
                    this.execute()
                } else {
                    this.completion?.invoke(obj, null, error)
                }
            }
            return
        }

        // POSTs to the receiver's collection path, without the id that DeleteCommand appends.
        val path = ClientPath(this.receiver.path)
        val json = actualObject.toJson()
        OMUniverse.shared().apiClient?.send(
            method = RequestMethod.POST,
            path = path,
            body = json,
            completion = { response: JSONObject?, error: OMApiError? ->

                // Without a response, report the error as is.
                if (response == null) {
                    // With no response, isInserted and the universe are left untouched.
                    this.completion?.invoke(actualObject, response, error)
                    return@send
                }

                try {
                    val objects = OMUniverse.shared().apiClient?.objectsFromResponse(
                        objectType = actualObject::class,
                        response = response
                    )

                    // Confirm that the object exists in the response.
                    val obj = objects?.firstOrNull {
                        // Only an object in the response with the same id counts as inserted; a
                        // response without it sets isInserted to false.
                        it.id == actualObject.id
                    }

                    // If object exists, isInserted = true
                    // If object does not exist, isInserted = false
                    actualObject.isInserted = obj != null
                    // The server decides who owns the new object and how it may be written.
                    obj?.let { actualObject.ownerUuid = it.ownerUuid; actualObject.groupUuid = it.groupUuid; actualObject.permissions = it.permissions }
                    // Touched whatever isInserted became.
                    OMUniverse.shared().touch(actualObject)
                    this.completion?.invoke(actualObject, response, error)

                } catch (err: DeserializationException) {
                    // A deserialization failure replaces the API error, and isInserted is not
                    // updated.
                    this.completion?.invoke(actualObject, response, err)
                }
            }
        )
    }
}
