/*
 * Callback taking a value of type T, a JSONObject and an Exception, each of them nullable.
 */
package com.melvonix.firmament.command.common

import org.json.JSONObject

typealias OMObjectCompletion<T> = (T?, JSONObject?, Exception?) -> Unit
