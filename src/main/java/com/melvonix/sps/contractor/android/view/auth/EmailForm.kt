package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.util.AttributeSet

import com.melvonix.sps.contractor.android.view.form.StringForm

/**
 * A StringForm whose text must be an email address; an empty field fails the rule as well.
 */
class EmailForm(context: Context, attrs: AttributeSet) : StringForm(context, attrs) {

    init {
        addRule(Rule({ it.isEmail() }, "Please enter a valid email address"))
    }
}

internal fun String?.isEmail(): Boolean {
    if (this == null || length < 5) return false
    return Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matches(this)
}
