/*
 * Edits a password change through two PasswordForm children inflated from form_update_password.
 * The current-password child maps to Change.from and the new-password child maps to Change.to.
 * configure pushes a Change into both children, and model reads them back only after isValid
 * passes. isValid checks both values and hands any problems to displayErrors, which routes each
 * one to the child that owns the field.
 */
package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.FormError
import com.melvonix.sps.contractor.android.view.form.FormProtocol
import com.melvonix.sps.contractor.android.view.form.value

class UpdatePasswordForm @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs), FormProtocol<FormProtocol.Change<String>> {

    init {
        setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_update_password, this)
    }

    override fun configure(model: FormProtocol.Change<String>?) {
        findViewById<PasswordForm>(R.id.currentPasswordForm).configure(model?.from)
        findViewById<PasswordForm>(R.id.newPasswordForm).configure(model?.to)
    }

    override fun model(): FormProtocol.Change<String>? {
        // Validation runs first, so calling model also shows any field errors. A failing check
        // returns null before the children are read.
        if (!isValid()) return null
        val currentPassword = findViewById<PasswordForm>(R.id.currentPasswordForm).model()
        val newPassword = findViewById<PasswordForm>(R.id.newPasswordForm).model()

        if (currentPassword != null && newPassword != null) {
            return FormProtocol.Change(
                from = currentPassword,
                to = newPassword
            )
        }

        return null
    }

    override fun isValid(): Boolean {
        // A child that returns null counts as empty. A missing current password then fails the
        // required check, and a missing new password has length 0 and fails the minimum.
        val currentPassword = findViewById<PasswordForm>(R.id.currentPasswordForm).model() ?: ""
        val newPassword = findViewById<PasswordForm>(R.id.newPasswordForm).model() ?: ""
        val errors = ArrayList<FormError<FormProtocol.Change<String>>>()
        if (currentPassword.isEmpty()) {
            errors.add(FormError(FormProtocol.Change<String>::from, Exception("Current Password is required")))
        }
        // For example, "abc12" has length 5 and is rejected, while "abc123" passes.
        if (newPassword.length < 6) {
            errors.add(FormError(FormProtocol.Change<String>::to, Exception("Minimum 6 characters")))
        }
        if (errors.isNotEmpty()) {
            displayErrors(errors.toTypedArray())
        }
        return errors.isEmpty()
    }

    // Forwards each error to the child form that holds the matching field
    override fun displayErrors(errors: Array<FormError<FormProtocol.Change<String>>>) {
        for (err in errors) {
            when (err.property) {
                FormProtocol.Change<String>::from -> findViewById<PasswordForm>(R.id.currentPasswordForm).apply {
                    displayErrors(arrayOf(FormError(String::value, err.error)))
                }
                FormProtocol.Change<String>::to -> findViewById<PasswordForm>(R.id.newPasswordForm).apply {
                    displayErrors(arrayOf(FormError(String::value, err.error)))
                }
            }
        }
    }
}
