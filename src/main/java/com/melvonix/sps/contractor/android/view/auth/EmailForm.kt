package com.melvonix.sps.contractor.android.view.auth

internal fun String?.isEmail(): Boolean {
    if (this == null || length < 5 || isEmpty()) return false
    return Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matches(this)
}
