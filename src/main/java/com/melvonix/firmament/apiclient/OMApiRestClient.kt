/*
 * Sends API requests through one shared Volley queue, adding JSON API headers built from the
 * current OMUniverse state. Each send and upload first runs extendOrRenewSessionIfRequired and
 * hands it an action object as the completion, so the request starts only once the session check
 * ends. Downloads skip that check and go straight to the queue. BASE_URL lives in the companion
 * and is shared by every caller.
 */
package com.melvonix.firmament.apiclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.melvonix.firmament.apiclient.request.DataRequest
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.universe.OMUniverse
import android.graphics.Bitmap
import android.util.LruCache
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OMApiRestClient private constructor(context: Context) : OMApiClientProtocol {

    companion object {
        /**
         * Read and written under double-checked locking in shared, so only one instance is made;
         * the context of the first call is the only one kept.
         */
        @Volatile private var SHARED: OMApiRestClient? = null
        var BASE_URL = ""

        fun shared(context: Context): OMApiRestClient = SHARED ?: synchronized(this) {
            SHARED ?: OMApiRestClient(context).also { SHARED = it }
        }

        /**
         * Overwrites BASE_URL even when the instance already exists, so it changes the download
         * URLs of every caller.
         */
        fun withBaseUrl(context: Context, baseUrl: String): OMApiRestClient {
            BASE_URL = baseUrl
            return shared(context)
        }
    }

    /**
     * Lazy, so the queue is made on the first request, from the application context rather than
     * the passed one.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    private val threadPool: ExecutorService = Executors.newCachedThreadPool()

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val imageLoader: ImageLoader by lazy {
        ImageLoader(requestQueue, object : ImageLoader.ImageCache {
            // Keeps at most 50 bitmaps keyed by URL, since LruCache counts entries when sizeOf is
            // not overridden.
            private val imageCache = LruCache<String, Bitmap>(50)

            override fun getBitmap(url: String): Bitmap? {
                return imageCache.get(url)
            }

            override fun putBitmap(url: String, bitmap: Bitmap?) {
                imageCache.put(url, bitmap)
            }
        })
    }

    /**
     * Rebuilt on every read, so each request carries the key, installation and session current at
     * that moment, in a fresh map.
     */
    private val headers: MutableMap<String, String>
        get() {
            val headers = HashMap(mapOf(
                "Content-Type" to "application/vnd.api+json",
                "Accept" to "application/vnd.api+json",
                "X-Harbour-Application-Key" to OMUniverse.shared().applicationKey
            ))

            OMUniverse.shared().installation?.let {
                headers["X-Harbour-Installation"] = it.id.toString().toLowerCase()
            }
            OMUniverse.shared().session?.let {
                headers["Authorization"] = "Bearer ${it.token}"
            }

            return headers
        }

    internal fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    override fun headers(): MutableMap<String, String> = headers

    internal fun extendOrRenewSessionIfRequired(method: RequestMethod, path: ClientPath, completion: () -> Unit) {
        // A renew or extend POST, such as sessions/abc/renew, skips the check; otherwise it would
        // wait on the very refresh it carries out.
        if (method == RequestMethod.POST && path.path.contains("""sessions/.*/(renew|extend)""".toRegex())) {
            completion()
        } else {
            // With no session, or one that is not renewable, the elvis branch runs completion at
            // once.
            OMUniverse.shared().session?.takeIf { it.isRenewable }?.let { session ->
                if (OMUniverse.shared().isExtendingOrRenewingSession) {
                    // The SDK is extending / renewing session, so pend it to retry after 100ms - for and indefinite duration of time
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            // Polls every 100 ms on the main thread, with no limit, until the
                            // refresh in progress ends.
                            Handler(Looper.getMainLooper()).post {
                                extendOrRenewSessionIfRequired(method, path, completion)
                            }
                        }
                    }, 100)
                } else {
                    // Refreshes once now is past shouldExtendAt or the session has expired, and
                    // runs completion only after the refresh callback.
                    if (Date().time > session.shouldExtendAt.time || session.hasExpired) {
                        OMUniverse.shared().extendOrRenewSession { completion() }
                    } else {
                        completion()
                    }
                }
            } ?: completion()
        }
    }

    override fun send(method: RequestMethod, path: ClientPath, body: JSONObject?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path, SendWithBodyAction(this, method, path, body, completion))
    }

    override fun send(method: RequestMethod, path: ClientPath, list: JSONArray?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path, SendWithArrayAction(this, method, path, list, completion))
    }

    override fun upload(method: RequestMethod, path: ClientPath, file: OMFile, uploadProgress: ((Int, Int) -> Unit)?, completion: ((JSONObject?, OMApiError?) -> Unit)?) {
        extendOrRenewSessionIfRequired(method, path, UploadAction(this, method, path, completion, file, uploadProgress))
    }

    override fun download(method: RequestMethod, file: OMFile, completion: ((ByteArray?, OMApiError?) -> Unit)?) {
        // A file with its own url is fetched as-is with no headers; otherwise id 7 gives
        // $BASE_URL/files/7?raw=true, sent with the API headers.
        val url = file.url ?: """$BASE_URL/files/${file.id}?raw=true"""
        val headers = if (file.url != null) {
            emptyMap<String, String>()
        } else {
            this.headers
        }

        val listener = DownloadRequestListener(completion)
        val errorListener = Response.ErrorListener {
            completion?.invoke(null, OMApiError(it))
        }

        addToRequestQueue(DataRequest(method, url, headers, listener, errorListener))
    }

}
