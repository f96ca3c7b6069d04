/*
 * Writes and reads dates in the one pattern of iso8601Formatter; the extension functions do the
 * work, and the @JvmName top-level functions give Java callers static names that delegate to them.
 * A fresh formatter is built per call, so none is shared between threads.
 */
package com.melvonix.firmament.serialization

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The one ISO-8601 form written and read: UTC with milliseconds, e.g. "2021-03-04T05:06:07.890Z".
 */
private fun iso8601Formatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    // Without this zone, the literal Z would be written beside local time.
    timeZone = TimeZone.getTimeZone("UTC")
}

@Throws(ParseException::class)
fun String.getDateFromIso8601OrThrow(): Date = iso8601Formatter().parse(this) ?: throw ParseException(this, 0)

fun String?.getDateFromIso8601FormatOrNull(): Date? = try {
    this?.getDateFromIso8601OrThrow()
} catch (e: ParseException) {
    null
}

fun Date.getIso8601Format(): String = iso8601Formatter().format(this)

@JvmName("dateFromIso8601OrThrow")
@Throws(ParseException::class)
fun getDateFromIso8601OrThrow(string: String): Date = string.getDateFromIso8601OrThrow()

@JvmName("dateFromIso8601FormatOrNull")
fun getDateFromIso8601FormatOrNull(string: String?): Date? = string.getDateFromIso8601FormatOrNull()

@JvmName("iso8601FormatOf")
fun getIso8601Format(date: Date): String = date.getIso8601Format()

@JvmName("uuidOrThrowOf")
fun getUuidOrThrow(string: String): UUID = string.getUuidOrThrow()
