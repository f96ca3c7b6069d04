package com.melvonix.firmament.apiclient

/**
 * To encapsulate URLQueryItem
 */
data class UrlQueryItem(
        val name: String,
        val value: String?
)
