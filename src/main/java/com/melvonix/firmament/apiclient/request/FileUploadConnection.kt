/*
 * Uploads one file from a content URI as a multipart/form-data request over HttpURLConnection and
 * reports the outcome through Volley listener types. The caller builds an instance with method,
 * URL, headers and listeners, then calls upload, which opens the file stream and sets request
 * headers on the calling thread, then sends the body and reads the response on an IO coroutine.
 * Each change to progress triggers the optional progress callback. A status below 400 sends the
 * body, parsed as JSON, to completionListener; otherwise a NetworkResponse goes to errorListener,
 * both on the main dispatcher.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.universe.OMUniverse
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FileUploadConnection(
    private val method: RequestMethod,
    private val url: String,
    private val headers: Map<String, String> = mapOf(),
    internal val completionListener: Response.Listener<JSONObject>? = null,
    internal val errorListener: Response.ErrorListener? = null
) {

    /**
     * Each assignment starts its own IO coroutine, which reads progress when it runs, so a
     * callback may see a later value than the one that triggered it.
     */
    internal var progress: Int = 0
        set(value) {
            field = value
            GlobalScope.launch(Dispatchers.IO) {
                uploadProgress?.invoke(progress, fileSize)
            }
        }
    /**
     * Set from available() on the opened stream, which counts bytes readable without blocking; it
     * is 0 when no stream could be opened.
     */
    internal var fileSize: Int = 0

    private var uploadProgress: ((Int, Int) -> Unit)? = null

    companion object {
        /**
         * Computed once and shared by every instance: the last dash-separated group of a random
         * UUID, twelve hex characters.
         */
        private val partBoundary by lazy {
            UUID.randomUUID().toString().split("-").last()
        }
    }

    @Throws(IOException::class)
    fun upload(file: OMFile, uploadProgress: ((Int, Int) -> Unit)? = null) {
        this.uploadProgress = uploadProgress
        // The title wins, then the URI's last path segment, then "Untitled".
        val fileName = file.title ?: file.uri?.lastPathSegment ?: "Untitled"
        if (file.uri==null) {
            throw FileNotFoundException("File URI cannot be null.")
        }

        val context = OMUniverse.shared().context
        val contentResolver = context.contentResolver
        // May be null; then fileSize stays 0 and the part carries headers but no file bytes.
        val fileInputStream = contentResolver.openInputStream(file.uri!!)
        fileSize = fileInputStream?.available() ?: 0

        val url = URL(url)

        with(url.openConnection() as HttpURLConnection) {
            requestMethod = method.name

            // Set header values
            for (key in headers.keys) if (key != "Content-Type") {
                addRequestProperty(key, headers[key])
            }
            addRequestProperty(
                "Content-Type",
                "multipart/form-data; charset=utf-8; boundary=$partBoundary"
            )

            // Send the multipart body, then parse the JSON response
            // A connection that fails or times out is reported like a failed response.
            val failureHandler = CoroutineExceptionHandler { _, e ->
                GlobalScope.launch(Dispatchers.Main) { errorListener?.onErrorResponse(VolleyError(e)) }
            }
            // Runs after upload has returned, so failures here reach errorListener through
            // failureHandler instead of being thrown to the caller.
            GlobalScope.launch(Dispatchers.IO + failureHandler) {
                this@with.doInput = true
                this@with.doOutput = true
                // Zero selects the default chunk size, so the body is streamed instead of buffered
                // whole; this must precede connect.
                this@with.setChunkedStreamingMode(0)
                this@with.connect()

                val outputStream = BufferedOutputStream(this@with.outputStream)
                val buffer = ByteArray(4 * 1024)

                // The part is the opening boundary, three header lines, a blank line, the file
                // bytes, CRLF, then the closing boundary ending in "--".
                outputStream.write(String.format("--%s\r\n", partBoundary).toByteArray())
                outputStream.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n", fileName).toByteArray())
                outputStream.write(String.format("Content-Type: %s\r\n", file.mimetype).toByteArray())
                outputStream.write(String.format("Content-Length: %d\r\n", fileSize).toByteArray())
                outputStream.write("\r\n".toByteArray())
                progress = 0
                // Reads in 4 KB blocks: a 10,000-byte file gives reads of 4096, 4096 and 1808,
                // moving progress to 4096, 8192 and 10000.
                var bytesRead: Int? = fileInputStream?.read(buffer)
                while (bytesRead != null && bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    progress += bytesRead
                    bytesRead = fileInputStream?.read(buffer)
                }
                outputStream.write("\r\n".toByteArray())
                outputStream.write(String.format("--%s--\r\n", partBoundary).toByteArray())
                outputStream.flush()
                outputStream.close()
                fileInputStream?.close()

                val responseCode = this@with.responseCode
                // Redirect and other 3xx codes count as success here.
                val isSuccessful = responseCode < 400
                val inputStream = if (isSuccessful) {
                    this@with.inputStream
                } else {
                    this@with.errorStream
                }
                // An error status with no body has no error stream.
                val bodyByteArray = inputStream?.readBytes() ?: ByteArray(0)
                inputStream?.close()
                if (isSuccessful) {
                    GlobalScope.launch(Dispatchers.Main) {
                        try {
                            // A body that is not valid JSON yields an empty JSONObject.
                            completionListener?.onResponse(JSONObject(String(bodyByteArray)))
                        } catch (e: JSONException) {
                            completionListener?.onResponse(JSONObject())
                        }
                    }
                } else {
                    val headerList: MutableList<Header> = mutableListOf()
                    for ((key, valueList) in this@with.headerFields) {
                        // The status line appears under a null key and is skipped.
                        if ((key ?: "").isNotBlank()) {
                            headerList.add(
                                Header(
                                    key,
                                    valueList.joinToString("")
                                )
                            )
                        }
                    }
                    // The network time is given as 0.
                    val response = NetworkResponse(
                        this@with.responseCode,
                        bodyByteArray,
                        responseCode== HttpURLConnection.HTTP_NOT_MODIFIED,
                        0,
                        headerList.toList()
                    )
                    GlobalScope.launch(Dispatchers.Main) {
                        errorListener?.onErrorResponse(VolleyError(response))
                    }
                }

                // Releases the connection once the response has been read and handed off.
                this@with.disconnect()
            }
        }
    }

}
