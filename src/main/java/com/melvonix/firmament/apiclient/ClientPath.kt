/*
 * Joins a base URL, a path and encoded query parameters into one absolute URL string.
 */
package com.melvonix.firmament.apiclient

import android.net.Uri

data class ClientPath(
    val path: String,
    val queryItems: Array<UrlQueryItem> = arrayOf(),
) {
    fun absoluteUrl(baseUrl: String): String {
        // appendEncodedPath does not escape anything, so the path must already be URL-encoded.
        val builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath(path)
        for (queryItem in queryItems) {
            builder.appendQueryParameter(queryItem.name, queryItem.value)
        }
        return builder.build().toString()
    }
}
