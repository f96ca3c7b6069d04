/*
 * Callback taking a nullable value of type T and a nullable Exception.
 */
package com.melvonix.firmament.crud

typealias OMObjectErrorCompletion<T> = (T?, Exception?) -> Unit
