package com.melvonix.sps.contractor.android.view.form

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun Date.formatted(
    format: String,
    locale: Locale = Locale.getDefault()
): String {
    // Builds a fresh SimpleDateFormat each call, so no formatter state is shared between callers.
    return SimpleDateFormat(format, locale).format(this)
}
