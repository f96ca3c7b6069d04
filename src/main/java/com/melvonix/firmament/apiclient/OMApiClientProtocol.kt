/*
 * Defines the API client contract for sending JSON, uploading and downloading files, and turns
 * JSON:API responses into object-model instances. flattenJson merges a resource's id, type,
 * attributes and relationship data into one flat object. objectsFromResponse flattens the included
 * resources and caches them in the shared universe by UUID, then flattens and parses the primary
 * data. Implementers supply the transport methods; headers defaults to an empty map.
 */
package com.melvonix.firmament.apiclient

import android.util.Log
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Example: {id:"a", type:"t", attributes:{n:1}, relationships:{r:{data:{id:"b"}}}} becomes {n:1,
 * id:"a", type:"t", r:{id:"b"}}; attributes are copied through a string round-trip, so the input
 * stays unchanged.
 */
fun OMApiClientProtocol.flattenJson(jsonObject: JSONObject): JSONObject {
    val id = jsonObject.optString("id")
    val type = jsonObject.optString("type")
    val flattenedJsonObject = JSONObject((jsonObject.optJSONObject("attributes") ?: JSONObject()).toString())
    flattenedJsonObject.putOpt("id", id)
    flattenedJsonObject.putOpt("type", type)
    val relationships = jsonObject.optJSONObject("relationships")
    relationships?.keys()?.forEach {
        val relationship = relationships.optJSONObject(it)
        val data = relationship?.opt("data")
        // Relationships without a data member are skipped, but an explicit JSON null is copied
        // because opt returns JSONObject.NULL.
        if (data != null) {
            flattenedJsonObject.put(it, data)
        }
    }

    return flattenedJsonObject
}

interface OMApiClientProtocol {
    fun download(method: RequestMethod, file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?)

    fun headers(): Map<String, String> {
        return mapOf()
    }

    @Throws(DeserializationException::class)
    fun <T: OMObject> objectsFromResponse(objectType: KClass<T>, response: JSONObject): List<T> {
        val includedJsonObjectArray = response.optJSONArray("included") ?: JSONArray()
        val includedJsonObjectList = mutableListOf<JSONObject>()
        for (i in 0 until includedJsonObjectArray.length()) {
            val jsonObject = includedJsonObjectArray.opt(i) as? JSONObject ?: continue
            includedJsonObjectList.add(flattenJson(jsonObject))
        }
        includedJsonObjectList.forEach {
            // A missing or non-UUID id makes fromString throw IllegalArgumentException out of this
            // method.
            val uuid = UUID.fromString(it.optString("id"))
            if (uuid != null) {
                OMUniverse.shared().cacheRaw(uuid, it)
            }
        }

        val resultJsonObjectArray = run {
            val dataJSONArray = response.optJSONArray("data") ?: JSONArray()
            // Primary data may be an array or a single object; a single object is wrapped into a
            // one-element array.
            if (dataJSONArray.length() == 0 && response.optJSONObject("data") != null) {
                dataJSONArray.put(response.optJSONObject("data"))
            }
            dataJSONArray
        }
        val jsonObjectList = mutableListOf<JSONObject>()
        for (i in 0 until resultJsonObjectArray.length()) {
            val jsonObject = resultJsonObjectArray.opt(i) as? JSONObject ?: continue
            jsonObjectList.add(flattenJson(jsonObject))
        }

        return mutableListOf<T>().apply {
            jsonObjectList.forEach {
                try {
                    // Objects that fail to deserialize are logged and dropped, so the result can
                    // be shorter than data.
                    add(OMObject.parse(it, objectType))
                } catch (e: DeserializationException) {
                    Log.e("OMAPIClientProtocol", e.localizedMessage)
                }
            }
        }
    }

    fun send(
        method: RequestMethod,
        path: ClientPath,
        list: JSONArray?,
        completion: ((JSONObject?, OMApiError?) -> Unit)? = null,
    )

    fun send(
        method: RequestMethod,
        path: ClientPath,
        body: JSONObject? = null,
        completion: ((JSONObject?, OMApiError?) -> Unit)? = null,
    )

    /**
     * Upload file to API endpoint.
     */
    fun upload(method: RequestMethod,
         path: ClientPath,
         file: OMFile,
         uploadProgress: ((Int, Int) -> Unit)?,
         completion: ((JSONObject?, OMApiError?) -> Unit)?)
}
