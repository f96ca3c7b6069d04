/*
 * A command that sends a file's content with a PUT to its path plus id and forwards upload
 * progress. It turns the reply into a fresh object of the receiver's own class. The parsed object
 * is passed to OMUniverse touch before the completion sees it.
 */
package com.melvonix.firmament.filestorage

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONObject

class UploadCommand<T : OMFile>(
    receiver: T,
    private val uploadProgress: ((Int, Int) -> Unit)?,
    completion: ((file: T?, response: JSONObject?, error: Exception?) -> Unit)?
) : OMCommand<T>(receiver, completion) {
    override val commandName: String = "upload"

    /**
     * This is captured at construction so the response is deserialized into the receiver's runtime
     * subclass rather than the declared T.
     */
    private val concreteClass = receiver::class

    override fun execute() {
        val actualObject = receiver.actualObject
        // Unlike UpdateCommand, an absent object is not loaded, and the upload fails at once.
        if (actualObject == null) {
            completion?.invoke(null, null, Exception("Missing file in upload command"))
            return
        }
        val path = ClientPath("${receiver.path}/${receiver.id}")
        val apiClient = OMUniverse.shared().apiClient
        apiClient?.upload(
            RequestMethod.PUT,
            path,
            actualObject,
            uploadProgress
        ) { response: JSONObject?, error: OMApiError? ->
            if (response != null && error == null) {
                try {
                    // Only the first parsed object is used. An empty result, or no API client at
                    // this point, gives a null file.
                    val objects = OMUniverse.shared().apiClient?.objectsFromResponse(
                        concreteClass,
                        response
                    )
                    val file = objects?.firstOrNull()
                    OMUniverse.shared().touch(file)
                    completion?.invoke(file, response, error)
                } catch (exc: DeserializationException) {
                    completion?.invoke(null, response, exc)
                }
            } else {
                completion?.invoke(null, response, error)
            }
        }
    }
}
