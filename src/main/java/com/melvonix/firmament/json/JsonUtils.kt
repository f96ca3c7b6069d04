package com.melvonix.firmament.json

import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Elements mapped to null are dropped, so the result can be shorter than the array, while
 * operation still sees original indices.
 */
inline fun <reified T> JSONArray.mapNotNull(operation: (Int, Any?) -> T?): Array<T> {
    val result = mutableListOf<T>()
    for (i in 0 until length()) {
        val element = operation(i, this.opt(i))
        if (element != null) {
            result.add(element)
        }
    }
    return result.toTypedArray()
}

fun JSONObject.forEachKey(operation: (String) -> Unit) {
    keys().forEach { key -> operation(key) }
}

fun JSONObject.optStringOrNull(key: String): String? {
    // Both an absent key and an explicit JSON null give null here.
    return if (!isNull(key)) optString(key) else null
}

/**
 * Helper method to convert a JSONObject in a properly formatted JSON API object.
 *
 * @receiver A JSONObject to be converted.
 *
 * @return JSONObject in a properly formatted JSON API object.
 */
@Throws(JSONException::class)
fun JSONObject.getJsonApiObject(): JSONObject {
    val data = JSONObject()
    val attributes = JSONObject()
    val relationships = JSONObject()
    // id and type go to the top level, nested objects and arrays (save arrays of strings) become
    // relationships, everything else becomes attributes. Example: {"id":"1","name":"x","owner":{"id":"u"}}
    // gives attributes {"name":"x"} and relationships {"owner":{"data":{"id":"u"}}}.
    keys().forEach { key ->
        val value = this.opt(key)

        // Handle special cases for key: `id` and `type`
        if (key == "id" || key == "type") {
            data.put(key, value)
            return@forEach
        }

        // Sort values into `attributes` or `relationship`
        if (value is JSONObject || (value is JSONArray && value.opt(0) !is String)) {
            relationships.put(key, JSONObject().put("data", value))
        } else if (value is Array<*>) {
            // Kotlin arrays and lists are turned into JSONArray so they serialize as JSON arrays.
            attributes.put(key, JSONArray(value))
        } else if (value is List<*>) {
            attributes.put(key, JSONArray(value.toTypedArray()))
        } else {
            attributes.put(key, value)
        }
    }
    data.put("attributes", attributes)
        .put("relationships", relationships)

    return data
}

/**
 * Helper extension function to convert a JSON object to a JSON API document,
 * including the stored objects referenced by its relationships.
 *
 * @return JSON API document of the JSON object.
 */
fun JSONObject.getJsonApiDocument(): JSONObject {
    val data = this.getJsonApiObject()

    // Traverse object and add entries from store by UUID if applicable
    val relationships = data.optJSONObject("relationships")
    val relationshipUUIDs = mutableListOf<UUID>()
    val included = JSONArray()
    relationships?.let {
        it.keys().forEach { key ->
            val relationship = it.opt(key) as? JSONObject
            val relationshipData = relationship?.opt("data")

            if (relationshipData is JSONObject) {
                // An absent or malformed id makes UUID.fromString throw IllegalArgumentException,
                // which escapes; only JSONException is caught below.
                val id = relationshipData.optString("id") ?: ""
                relationshipUUIDs.add(UUID.fromString(id))
            } else if (relationshipData is JSONArray) {
                val ids = relationshipData.mapNotNull { _, value ->
                    val idObject = value as? JSONObject
                    val id = idObject?.optString("id") ?: ""
                    UUID.fromString(id)
                }
                relationshipUUIDs.addAll(ids)
            }
        }

        // UUIDs are not deduplicated, so an object referenced twice is included twice.
        relationshipUUIDs.forEach { uuid ->
            try {
                // Absent stored data fails to parse and is skipped by the catch.
                val jsonString = OMUniverse.shared().rawData(uuid) ?: ""
                val relationshipData = JSONObject(jsonString)
                included.put(relationshipData.getJsonApiObject())
            } catch (e: JSONException) {
                // Stored data that is missing or not valid JSON is left out
            }
        }
    }

    return JSONObject()
        .put("data", data)
        .put("included", included)
}

/**
 * Helper extension function to convert each JSON object of a JSON array to a
 * JSON API object and wrap them in a JSON API document.
 *
 * @return JSON API document of the JSON array.
 */
fun JSONArray.getJsonApiDocument(): JSONObject {
    val data = JSONArray()
    for (i in 0 until length()) {
        // Non-object elements become null entries, so positions match the input; no "included"
        // list is built here.
        data.put(optJSONObject(i)?.getJsonApiObject())
    }
    return JSONObject().put("data", data)
}
