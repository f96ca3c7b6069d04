/*
 * Extracts a JWT's expiry date: the second dot-separated segment is Base64url-decoded, parsed as
 * JSON, and its exp claim read.
 */
package com.melvonix.firmament.identity

import android.util.Base64

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

// Decodes the payload part of a JWT, or returns null if it is not valid JSON
@Throws(Exception::class)
private fun String.getJwtPayload(): JSONObject? {
    if (this.trim().isEmpty()) throw Exception("Invalid JWT token")

    val components = this.split(".")
    if (components.size < 2) throw Exception("Invalid JWT token")

    val decodedBytes = Base64.decode(components[1], Base64.URL_SAFE)
    val jsonString = String(decodedBytes, Charsets.UTF_8)

    var json: JSONObject? = null
    try {
        json = JSONObject(jsonString)
    } catch (ignored: JSONException) {}

    return json
}

internal fun String.getJwtExpiryDate(): Date? {
    val payload = getJwtPayload()
    // exp is in seconds, so exp 60 becomes 60000 ms; optLong gives 0 when exp is absent, yielding
    // the epoch date rather than null.
    return if (payload != null) Date(payload.optLong("exp") * 1000) else null
}
