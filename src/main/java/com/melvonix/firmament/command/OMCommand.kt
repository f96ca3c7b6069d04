/*
 * Base for commands posted to the server on behalf of one receiving object: the receiver
 * constructor checks execute permission and keeps a reference, then execute posts the command's
 * own JSON to the receiver's path, id and command name via the shared universe's API client and
 * gives the response's flattened data, with the receiver and any error, to the optional
 * completion.
 */
package com.melvonix.firmament.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

open class OMCommand<ReceiverType : OMObject> : OMObject, OMCommandProtocol {

    // MARK: Properties
    override val commandName: String = "perform"
    /**
     * Only the receiver constructor sets this, and execute reads it, so a command made with the
     * other constructor must have it assigned first or execute throws.
     */
    lateinit var receiver: OMReference<ReceiverType>
    var completion: ((receivingObject: ReceiverType?, command: JSONObject?, error: Exception?) -> Unit)? = null

    // MARK: Initializers
    constructor(
        receiver: ReceiverType,
        completion: ((receivingObject: ReceiverType?, command: JSONObject?, error: Exception?) -> Unit)? = null
    ): super() {
        //pre-condition
        if (!receiver.permissions().canExecute) {
            throw Permissions.ExecuteException
        }

        //initialization
        this.receiver = OMReference(receiver)
        this.completion = completion
    }

    constructor(
        completion: ((receivingObject: ReceiverType?, command: JSONObject?, error: Exception?) -> Unit)? = null
    ) : super() {
            //initialization
            this.completion = completion
    }

    override fun execute() {
        //pre-condition
        val receivingObject = this.receiver.actualObject
        // An unresolved reference ends the command with an Unsupported error and sends no request.
        if (receivingObject == null) {
            this.completion?.invoke(receivingObject, null, Exception("Unsupported"))
            return
        }

        //initialization
        val sendingPath = ClientPath("${this.receiver.path}/${receivingObject.id}/${this.commandName}")
        val client = OMUniverse.shared().apiClient
        // With no API client, nothing is sent and the completion is never called.
        if (client != null) {
            client.send(
                method = RequestMethod.POST,
                path = sendingPath,
                body = this.toJson(),
                completion = { json, error ->
                    val completion = this.completion
                    if (completion != null) {
                        val flatteningClient = OMUniverse.shared().apiClient
                        val dataObject = when {
                            // A data key holding a non-object gives null from optJSONObject, and a
                            // missing key gives an empty object.
                            json?.has("data") == true -> json.optJSONObject("data")
                            else -> JSONObject()
                        }
                        val responseJson = when {
                            json != null && flatteningClient != null -> flatteningClient.flattenJson(
                                dataObject
                                )
                            else -> null
                        }

                        completion(receivingObject, responseJson, error)
                    }
                }
            )
        }
    }

    data class RequiredParameterException(val parameterName: String) : Exception("Command has unmet required parameter: $parameterName")
}
