/*
 * Converts JSON objects and arrays into typed OMReference values and lists of references back into
 * JSON arrays. T is taken from the reified type argument.
 */
package com.melvonix.firmament.serialization

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONArray
import org.json.JSONObject

inline fun <reified T: OMObject> JSONObject.toTypedReference() = OMReference<T>(id = getString("id").getUuidOrThrow(), objectTypeClass = T::class)

/**
 * Non-object entries are skipped. A missing "id" throws JSONException, and a malformed UUID throws
 * IllegalArgumentException.
 */
inline fun <reified T: OMObject> JSONArray.toTypedReferenceList(): List<OMReference<T>> {
    return (0 until this.length()).mapNotNull { index ->
        val value = this.opt(index)
        when (value) {
            is JSONObject -> {
                OMReference<T>(
                    id = value.getString("id").getUuidOrThrow(),
                    objectTypeClass = T::class
                )
            }
            else -> null
        }
    }
}

/**
 * Elements failing the reified type check are dropped rather than failing.
 */
inline fun<reified T> JSONArray.toList(): List<T> {
    return (0 until this.length()).mapNotNull { index ->
        val value = this.opt(index)
        when (value) {
            is T -> value
            else -> null
        }
    }
}

/**
 * A null list yields an empty array.
 */
fun <T: OMObject> List<OMReference<T>>?.toJson(): JSONArray {
    return JSONArray().also {
        this?.forEach { reference ->
            it.put(reference.toJson())
        }
    }
}
