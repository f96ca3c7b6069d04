/*
 * Models one JSON:API error object as an exception whose message prefers the detail over the
 * title.
 */
package com.melvonix.firmament.apiclient

import org.json.JSONObject

data class JsonApiError(
    val status: Int,
    val title: String,
    val detail: String? = null,
    var source: Source? = null,
) : Exception(detail ?: title) {
    /**
     * getString throws a JSONException when title is missing, while a missing status becomes 0.
     */
    constructor(errorJson: JSONObject) : this(
        errorJson.optInt("status"),
        errorJson.getString("title"),
        errorJson.optString("detail").ifEmpty { null },
    ) {
        val sourceJSON = errorJson.optJSONObject("source")
        // Source is always set; its pointer is null only when no source object exists.
        source = Source(pointer = sourceJSON?.optString("pointer"))
    }

    data class Source(
        val pointer: String?
    )

    override fun getLocalizedMessage(): String = detail ?: super.getLocalizedMessage()
    override val message: String?
        get() = detail ?: super.message
}
