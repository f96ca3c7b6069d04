/*
 * Collects a reset code and a new password and writes them into an existing Identity. configure
 * stores the identity and seeds both child forms. model validates the children and then mutates
 * that stored object, so it returns null until configure has received a non-null identity. isValid
 * applies its own rules (code present, password of at least six characters) and shows those errors
 * before deferring to the children's checks.
 */
package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.identity.Identity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.FormError
import com.melvonix.sps.contractor.android.view.form.FormProtocol
import com.melvonix.sps.contractor.android.view.form.value
import kotlinx.android.synthetic.main.form_reset_password.view.*

class ResetPasswordForm constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), FormProtocol<Identity> {

    // Held so model can update this same instance instead of creating a new one.
    private var identity: Identity? = null

    init {
        inflate(context, R.layout.form_reset_password, this)
    }

    override fun configure(model: Identity?) {
        identity = model

        descriptionTextView.text = "Please enter the password reset code sent to ${model?.identifier}"

        resetCodeForm.configure(model?.resetCode)
        newPasswordForm.configure(model?.challenge)
    }

    override fun model(): Identity? {
        if (!resetCodeForm.isValid()) {
            return null
        }
        if (!newPasswordForm.isValid()) {
            return null
        }

        val resetCode = resetCodeForm.model() ?: return null
        val newPassword = newPasswordForm.model() ?: return null

        return if (identity != null) {
            // The field is read into a local after the null check because a mutable var can't be
            // smart-cast.
            val identity = this.identity!!
            // Mutating in place means any holder of the configured object sees the new code and
            // password.
            identity.resetCode = resetCode
            identity.challenge = newPassword
            identity
        } else null
    }

    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<Identity>>()

        val resetCodeModel = resetCodeForm.model()
        // A code counts only if the child form has a value and also reports itself valid;
        // otherwise it is treated as missing.
        val resetCode = if (resetCodeModel != null) {
            if (!resetCodeForm.isValid()) null
            else resetCodeModel
        } else null
        // A missing password becomes empty, so both null and "abc" (length 3) fail the
        // six-character minimum.
        val password = newPasswordForm.model() ?: ""

        if (resetCode.isNullOrBlank()) {
            errors.add(FormError(Identity::resetCode, Exception("Reset Code is required")))
        }
        if (password.length < 6) {
            errors.add(FormError(Identity::challenge, Exception("Minimum 6 characters")))
        }

        // When either rule fails, its errors are shown and the children's own checks are skipped.
        if (errors.isNotEmpty()) {
            displayErrors(errors.toTypedArray())
            return false
        }
        return resetCodeForm.isValid() && newPasswordForm.isValid()
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach {
            when (it.property) {
                // Each error is rekeyed to String::value and sent only to the child that owns that
                // field. Other properties are ignored.
                Identity::resetCode -> {
                    resetCodeForm.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                Identity::challenge -> {
                    newPasswordForm.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                else -> {}
            }
        }
    }
}
