/*
 * Wraps a Volley failure as an exception carrying a list of JSON:API errors. Connection and
 * network failures get one fixed error with the HTTP status, or 0 when there is no response. Other
 * failures parse the response body's errors member, which may be one object or an array. The
 * message and the localized message come from the first collected error and fall back to Volley's
 * own message.
 */
package com.melvonix.firmament.apiclient

import android.util.Log
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONObject

class OMApiError(volleyError: VolleyError) : Exception(volleyError.localizedMessage ?: volleyError.toString()) {
    var jsonApiErrors: MutableList<JsonApiError> = mutableListOf()

    init {
        // If the connection failed because of wrong data/errors, the response data plays an
        // important role.
        if (volleyError is NoConnectionError) {
            jsonApiErrors.add(
                JsonApiError(
                    status = volleyError.networkResponse?.statusCode ?: 0,
                    title = "No Internet Connection",
                    detail = "Your device is not connected to the Internet."
                )
            )
        } else if (volleyError is NetworkError) {
            jsonApiErrors.add(
                JsonApiError(
                    status = volleyError.networkResponse?.statusCode ?: 0,
                    title = "Network Error",
                    detail = "Please check your network connection."
                )
            )
        } else {
            val responseData = volleyError.networkResponse?.data
            try {
                // A missing body becomes an empty string, which JSONObject rejects, so control
                // lands in the catch and no errors are added.
                val dataJSONString = if (responseData != null) {
                    String(responseData, Charsets.UTF_8)
                } else {
                    ""
                }
                val errorsObject = JSONObject(dataJSONString).opt("errors")
                if (errorsObject is JSONObject) {
                    jsonApiErrors.add(JsonApiError(errorsObject))
                } else if (errorsObject is JSONArray) {
                    // Entries go into a temporary list first, so one entry lacking a title throws
                    // and discards the whole array.
                    val errorList = mutableListOf<JsonApiError>()
                    for (i in 0 until errorsObject.length()) {
                        val errorJson = errorsObject.opt(i) as? JSONObject ?: continue
                        errorList.add(JsonApiError(errorJson))
                    }
                    jsonApiErrors.addAll(errorList)
                }
            } catch (e: Exception) {
                Log.e("OMApiError", "Failed to get JsonApiError from VolleyError: ${e.localizedMessage}")
            }
        }
    }

    override fun getLocalizedMessage(): String = jsonApiErrors.firstOrNull()?.localizedMessage ?: super.getLocalizedMessage()
    override val message: String?
        get() = jsonApiErrors.firstOrNull()?.message ?: super.message

}
