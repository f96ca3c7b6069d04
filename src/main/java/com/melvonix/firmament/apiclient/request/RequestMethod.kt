/*
 * Names the HTTP methods the client accepts and maps each one to Volley's integer method constants
 * through the volley extension property.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.Request

enum class RequestMethod {
    GET, POST, DELETE, PUT, PATCH, HEAD, OPTIONS, TRACE
}

/**
 * The when is exhaustive, so a new enum case fails to compile until it is mapped here.
 */
val RequestMethod.volley: Int get() = when(this) {
    RequestMethod.GET -> Request.Method.GET
    RequestMethod.POST -> Request.Method.POST
    RequestMethod.DELETE -> Request.Method.DELETE
    RequestMethod.PUT, RequestMethod.PATCH -> Request.Method.PUT // PATCH is sent as PUT
    RequestMethod.HEAD -> Request.Method.HEAD
    RequestMethod.OPTIONS -> Request.Method.OPTIONS
    RequestMethod.TRACE -> Request.Method.TRACE
}
