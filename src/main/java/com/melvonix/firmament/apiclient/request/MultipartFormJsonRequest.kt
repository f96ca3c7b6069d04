/*
 * Sends multipart form data as a Volley JSON request: one per-request boundary goes into the
 * Content-Type header, the body content type and the encoded body.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.Response
import org.json.JSONObject
import java.util.UUID

class MultipartFormJsonRequest(
        method: RequestMethod,
        url: String,
        formData: MultipartFormData,
        headers: Map<String, String> = emptyMap(),
        listener: Response.Listener<JSONObject>? = null,
        errorListener: Response.ErrorListener? = null
) : JsonApiRequest(
        method,
        url,
        null,
        headers,
        listener,
        errorListener
) {
    private var multipartFormData: MultipartFormData = formData
    /**
     * Set once so the header, the body content type and the body all agree; it is the first 16
     * characters of a UUID string, hyphens included.
     */
    private val partBoundary: String = UUID.randomUUID().toString().substring(0, 16)

    override fun getHeaders(): MutableMap<String, String> {
        val defaultHeaders = super.getHeaders()
        defaultHeaders["Content-Type"] = "multipart/form-data; charset=utf-8; boundary=$partBoundary"
        return defaultHeaders
    }

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=\"$partBoundary\""
    }
    override fun getBody(): ByteArray {
        // The body is encoded from the form data each time Volley asks for it, with this request's
        // boundary.
        return multipartFormData.getEncodedParts(partBoundary)
    }
}
