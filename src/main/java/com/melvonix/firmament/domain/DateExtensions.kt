/*
 * These functions clamp a date to the first or last millisecond of its calendar day in a given
 * zone. They also shift a date by whole days, months and years, starting from its start of day.
 */
package com.melvonix.firmament.domain

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.startOfDay(timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): Date {
    val calendar = Calendar.getInstance(timeZone, locale)
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

fun Date.endOfDay(timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): Date {
    val calendar = Calendar.getInstance(timeZone, locale)
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    // End of day is 23:59:59.999, so the final second's milliseconds fall within it.
    calendar.set(Calendar.MILLISECOND, 999)
    return calendar.time
}

/**
 * Both startOfDay and this calendar use the default zone and locale. Each field is set and then
 * read back, so the lenient calendar carries overflow before the next step: in a non-leap year,
 * day 365 plus 1 becomes day 1 of the next year before months are added.
 */
fun Date.byOffsetting(days: Int = 0, months: Int = 0, years: Int = 0): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this.startOfDay()
    calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + days)
    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + months)
    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + years)
    return calendar.time
}
