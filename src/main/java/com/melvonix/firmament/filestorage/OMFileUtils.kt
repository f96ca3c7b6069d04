/*
 * Extension functions that move file content. upload queues an UploadCommand. download writes the
 * server's bytes into a cache folder for each id and reuses that copy on later calls unless
 * forced. Both report through an optional completion.
 */
@file:JvmName("OMFileKt")

package com.melvonix.firmament.filestorage

import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

fun OMFile.upload(
    uploadProgress: ((current: Int, total: Int) -> Unit)? = null,
    completion: ((
        file: OMFile?,
        response: JSONObject?,
        error: Exception?
    ) -> Unit)? = null
) {
    // A permission failure thrown while building or queueing the command goes to the completion
    // instead of propagating.
    try {
        val command = UploadCommand(
            this,
            uploadProgress,
            completion
        )
        CommandManager.shared.addToQueue(command)
    } catch (exc: Permissions.ExecuteException) {
        completion?.invoke(this, null, exc)
    }
}

fun OMFile.download(
    forceRefresh: Boolean = false,
    completion: ((
        file: File?,
        error: Exception?
    ) -> Unit)? = null
) {
    // A null or blank url ends the call with neither a file nor an error.
    val urlString = url?.ifBlank { null }
    if (urlString == null) {
        completion?.invoke(null, null)
        return
    }

    val storageDirectory = File("${OMUniverse.shared().context.cacheDir}/files/$id")
    if (!storageDirectory.exists()) {
        storageDirectory.mkdirs()
    }

    // The cache file takes the url's last path segment. For example, a url ending in /a/b.png is
    // cached as files/<id>/b.png under the app cache dir.
    val localCache = File("$storageDirectory/${urlString.split("/").last()}")
    if (localCache.exists() && localCache.isFile && !forceRefresh) {
        completion?.invoke(localCache, null)
        return
    }

    val apiClient = OMUniverse.shared().apiClient
    // When no API client is set, the completion is never called.
    apiClient?.download(
        RequestMethod.GET,
        this
    ) { byteArray: ByteArray?, error: OMApiError? ->
        if (byteArray != null) {
            try {
                // Any exception while writing is passed to the completion with no file.
                FileOutputStream(localCache).run {
                    write(byteArray)
                    close()
                }
                completion?.invoke(localCache, null)
            } catch (exc: Exception) {
                completion?.invoke(null, exc)
            }
        } else {
            completion?.invoke(null, error)
        }
    }
}
