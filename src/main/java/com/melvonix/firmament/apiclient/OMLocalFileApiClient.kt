/*
 * Provides an OMApiClientProtocol client built with an optional Android Bundle, kept as
 * currentBundle. It exposes the protocol's JSON send, file upload and raw download calls, each
 * reporting through an optional completion callback that receives a result or an OMApiError.
 */
package com.melvonix.firmament.apiclient

import android.os.Bundle
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * I/O involving local file
 */
class OMLocalFileApiClient(val currentBundle: Bundle? = null): OMApiClientProtocol {
    override fun send(method: RequestMethod, path: ClientPath, body: JSONObject?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        TODO("Get JSON from local JSON resource")
    }

    /**
     * Overload of send taking a JSONArray list instead of a JSONObject body; both report a
     * JSONObject result.
     */
    override fun send(method: RequestMethod, path: ClientPath, list: JSONArray?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        TODO("Get JSON from local JSON resource")
    }

    override fun upload(method: RequestMethod, path: ClientPath, file: OMFile, uploadProgress: ((Int, Int) -> Unit)?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        TODO("not implemented")
    }

    override fun download(method: RequestMethod,file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?) {
        TODO("not implemented")
    }
}
