/*
 * Helpers shared by the views: formatting a Date with a pattern, describing it relative to now,
 * and checking phone and email strings. Both checks return false for null as well as blank input.
 */
package com.melvonix.sps.domain

import android.text.format.DateUtils
import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Extensions
fun Date.formatted(
    format: String = "dd MMM yyyy"
): String {
    // A new formatter is made on each call. Locale.US keeps month abbreviations in English
    // whatever the device locale is.
    val formatter = SimpleDateFormat(
        format,
        Locale.US
    )
    return formatter.format(this)
}

fun Date.relative(minResolution: Long = DateUtils.HOUR_IN_MILLIS, transitionResolution: Long = DateUtils.WEEK_IN_MILLIS): String {
    val now = System.currentTimeMillis()

    // minResolution is the smallest unit reported. With the hour default, a time twenty minutes
    // ago reads as zero hours ago rather than in minutes.
    return DateUtils.getRelativeTimeSpanString(
        this.time,
        now,
        minResolution
    ).toString()
}

/**
 * Only the leading "+" may be a non-digit, so spaces or dashes fail. At least seven characters
 * must remain after removing "+": "+1234567" passes, and "+123456" fails.
 */
fun String?.isValidPhone(): Boolean = this?.run {
    if (this.isBlank()) return false
    else if (!this.startsWith("+")) return false
    else if (Regex("\\D").findAll(this).count() > 1) return false
    else if (this.replace(Regex("\\+"), "").count() < 7) return false
    else return true
} ?: false

fun String?.isValidEmail(): Boolean = this?.run {
    // The platform EMAIL_ADDRESS pattern must match the whole string, not just part of it.
    if (isNullOrBlank()) return false
    else return Patterns.EMAIL_ADDRESS.matcher(this).matches()
} ?: false
