/*
 * Extends Volley's JSON object request for a JSON:API server. It adds the JSON:API media type
 * headers plus caller headers, allows a single 60-second attempt, and turns the response bytes
 * into a JSONObject. The listener receives that object, or the error listener receives a
 * ParseError when decoding fails.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Sub-class implementation of [JsonObjectRequest]
 * to cater JSON API
 */
open class JsonApiRequest(method: RequestMethod,
                          url: String,
                          body: JSONObject? = null,
                          headers: Map<String, String> = emptyMap(),
                          listener: Response.Listener<JSONObject>? = null,
                          errorListener: Response.ErrorListener? = null):
        JsonObjectRequest(method.volley, url, body, listener, errorListener) {

    /**
     * Filled from the constructor's headers in init and read on every getHeaders call.
     */
    private val additionalHeaders: MutableMap<String, String> = mutableMapOf()

    init {
        additionalHeaders.putAll(headers)
        // 60 seconds timeout, no retries
        retryPolicy = DefaultRetryPolicy(60000, 0, 1.0f)
    }

    /**
     * Default Content-Type and Accept go in first, so Volley's headers and then the caller's
     * headers can replace them on the same key.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf(
                "Content-Type" to "application/vnd.api+json",
                "Accept" to "application/vnd.api+json"
        )
        super.getHeaders()?.let {
            headers.putAll(it)
        }
        headers.putAll(additionalHeaders)

        return headers
    }


    /**
     * Transforms [response]'s string payload to instance of [JSONObject]
     * which is parsable to [Response]
     *
     * @param response the original server response
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        // Only a 204 with null or empty data yields an empty JSONObject. An empty body with status
        // 200 falls through, and JSONObject("") fails as a ParseError.
        if (response.data?.isEmpty() != false && response.statusCode == 204) {
            // response.data is empty && response.statusCode == 204
            return Response.success(JSONObject(), HttpHeaderParser.parseCacheHeaders(response))
        } else {
            try {
                // The charset comes from the Content-Type header, falling back to utf-8 when none
                // is named.
                val jsonString = String(
                        response.data,
                        Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")) ?: Charsets.UTF_8
                )
                return Response.success(JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: UnsupportedEncodingException) {
                return Response.error(ParseError(e))
            } catch (je: JSONException) {
                return Response.error(ParseError(je))
            }
        }
    }
}
