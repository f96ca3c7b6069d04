/*
 * Wraps each API call (a JSON object body, a JSON array body or a file upload) as a callable
 * object, plus a listener that passes downloaded bytes on. On success every action calls its
 * completion with the response and a null error, and failures go to an error listener built around
 * the action itself. The upload turns an IOException raised while starting the connection into a
 * VolleyError for that same listener, so callers see one failure path.
 */
package com.melvonix.firmament.apiclient

import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.apiclient.request.FileUploadConnection
import com.melvonix.firmament.apiclient.request.JsonApiRequest
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.json.getJsonApiDocument
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * The requests that OMApiRestClient sends once the session is extended or renewed where needed.
 * Each action is run as a `() -> Unit`, and its error listener reads its completion.
 */
internal class SendWithBodyAction(
    private val client: OMApiRestClient,
    private val method: RequestMethod,
    private val path: ClientPath,
    private val body: JSONObject?,
    val completion: ((JSONObject?, OMApiError?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // The URL and the headers are read on each invoke, so running the same action again reads
        // the client's headers afresh; a null body passes null instead of a document.
        client.addToRequestQueue(JsonApiRequest(method, path.absoluteUrl(OMApiRestClient.BASE_URL), body?.getJsonApiDocument(),
            client.headers(), Response.Listener { completion?.invoke(it, null) }, SendWithBodyErrorListener(this)))
    }
}

internal class SendWithArrayAction(
    private val client: OMApiRestClient,
    private val method: RequestMethod,
    private val path: ClientPath,
    private val list: JSONArray?,
    val completion: ((JSONObject?, OMApiError?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        client.addToRequestQueue(JsonApiRequest(method, path.absoluteUrl(OMApiRestClient.BASE_URL), list?.getJsonApiDocument(),
            client.headers(), Response.Listener { completion?.invoke(it, null) }, SendWithArrayErrorListener(this)))
    }
}

/**
 * Unlike the two send actions, the upload goes through FileUploadConnection rather than the
 * client's request queue.
 */
internal class UploadAction(
    private val client: OMApiRestClient,
    private val method: RequestMethod,
    private val path: ClientPath,
    val completion: ((JSONObject?, OMApiError?) -> Unit)?,
    private val file: OMFile,
    private val uploadProgress: ((Int, Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val errorListener = UploadErrorListener(this)
        try {
            FileUploadConnection(method, path.absoluteUrl(OMApiRestClient.BASE_URL), client.headers(),
                Response.Listener { completion?.invoke(it, null) }, errorListener).upload(file, uploadProgress)
        } catch (e: IOException) {
            errorListener.onErrorResponse(VolleyError(e))
        }
    }
}

internal class DownloadRequestListener(private val completion: ((ByteArray?, OMApiError?) -> Unit)?) : Response.Listener<ByteArray> {
    override fun onResponse(response: ByteArray?) {
        completion?.invoke(response, null)
    }
}
