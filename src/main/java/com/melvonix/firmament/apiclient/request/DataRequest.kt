/*
 * Wraps a Volley request that returns the raw response bytes. Caller headers are stored at
 * construction and merged into every header lookup, the status code decides success or error, and
 * successful bodies go to the optional byte listener.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Sub-class implementation of [Request]
 * to cater data
 */
open class DataRequest(method: RequestMethod,
                       url: String,
                       headers: Map<String, String> = emptyMap(),
                       protected val listener: Response.Listener<ByteArray>? = null,
                       errorListener: Response.ErrorListener? = null):
        Request<ByteArray>(method.volley, url, errorListener) {

    private val additionalHeaders: MutableMap<String, String> = mutableMapOf()

    init {
        additionalHeaders.putAll(headers)
    }

    /**
     * Starts from Volley's own headers, then lays the constructor headers over them, so a caller
     * header wins on a duplicate key.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = mutableMapOf()
        super.getHeaders()?.let {
            headers.putAll(it)
        }
        headers.putAll(additionalHeaders)

        return headers
    }

    /**
     * A null response maps to status 0. Any status from 200 to 399, such as 304, succeeds with the
     * body and cache headers, while 0, 404 or 500 become a VolleyError.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> =
            if (response?.statusCode ?: 0 in 200..399)
                Response.success(
                    response?.data, HttpHeaderParser.parseCacheHeaders(response)
                )
            else Response.error(VolleyError(response))

    override fun deliverResponse(response: ByteArray?) {
        listener?.onResponse(response)
    }
}
