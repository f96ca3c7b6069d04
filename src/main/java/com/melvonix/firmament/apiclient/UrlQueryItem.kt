package com.melvonix.firmament.apiclient

/**
 * To encapsulate URLQueryItem
 */
internal data class UrlQueryItem(
        val name: String,
        val value: String?
)
