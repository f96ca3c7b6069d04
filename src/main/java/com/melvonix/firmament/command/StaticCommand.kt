/*
 * Command aimed at a type rather than an instance: execute posts the command's JSON to the path
 * from the receiver class's companion object plus the command name, through the shared universe's
 * API client, and reports the flattened data object and any error to a two-argument completion.
 */
package com.melvonix.firmament.command

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

open class StaticCommand<ReceiverType : OMObject> : OMCommand<ReceiverType> {

    private var receiverClass: KClass<ReceiverType>
    private var staticCommandCompletion: ((command: JSONObject?, error: Exception?) -> Unit)? = null

    /**
     * Uses the superclass constructor that takes no receiver; the overridden execute never reads
     * the inherited receiver or completion.
     */
    constructor(
        `class`: KClass<ReceiverType>,
        completion: ((command: JSONObject?, error: Exception?) -> Unit)? = null
    ) : super() {
        this.receiverClass = `class`
        this.staticCommandCompletion = completion
    }

    override fun execute() {
        // The companion must implement UniverseSyncSupporting to supply the path.
        val receiverCompanion = this.receiverClass.companionObjectInstance as? OMObjectProtocol.UniverseSyncSupporting
        val sendingPath = ClientPath("${receiverCompanion?.path}/${this.commandName}")
        val client = OMUniverse.shared().apiClient
        // Without an API client, nothing is sent and the completion never runs.
        if (client != null) {
            client.send(
                method = RequestMethod.POST,
                path = sendingPath,
                body = this.toJson(),
                completion = { json, error ->
                    if (json != null) {
                        val completion = this.staticCommandCompletion
                        if (completion != null) {
                            val flatteningClient = OMUniverse.shared().apiClient
                            val dataObject = when {
                                // A missing data key means an empty object is flattened.
                                json.has("data") -> json.optJSONObject("data")
                                else -> JSONObject()
                            }
                            val responseJson = when {
                                flatteningClient != null -> flatteningClient.flattenJson(
                                    dataObject
                                    )
                                else -> null
                            }

                            completion(
                                responseJson,
                                error
                            )
                        }
                    } else {
                        staticCommandCompletion?.invoke(null, error)
                    }
                }
            )
        }
    }
}
