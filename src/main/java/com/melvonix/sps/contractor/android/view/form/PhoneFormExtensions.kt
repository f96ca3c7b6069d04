/*
 * String helpers: strip non-digits, and test whether the whole string is six or more digits, with
 * null treated as empty.
 */
package com.melvonix.sps.contractor.android.view.form

internal val String?.digitsOnly: String
    get() = this.orEmpty().replace(Regex("\\D"), "")

internal val String?.isPhone: Boolean
    get() = Regex("^\\d{6,}").matches(this.orEmpty())
