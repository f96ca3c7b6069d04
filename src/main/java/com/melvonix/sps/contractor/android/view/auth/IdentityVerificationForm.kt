/*
 * Shows a verification-code field for an Identity passed to configure, which is kept as state so
 * model can return that same object with the entered code set on it. configure must run first:
 * until then isValid fails and model returns null.
 */
package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.melvonix.firmament.identity.Identity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.FormError
import com.melvonix.sps.contractor.android.view.form.FormProtocol
import com.melvonix.sps.contractor.android.view.form.StringForm
import com.melvonix.sps.contractor.android.view.form.value

open class IdentityVerificationForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<Identity> {

    init {
        setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_identity_verification, this)
    }

    private var identity: Identity? = null

    override fun configure(model: Identity?) {
        identity = model
        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        descriptionTextView.text = "Verification code has been emailed to ${model?.identifier}. Please enter it below."
        val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
        verificationCodeForm.configure(model?.verificationCode)
    }

    override fun model(): Identity? {
        // isValid displays errors as a side effect, so calling model can put error text on the
        // field.
        if (!isValid()) return null

        val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)

        return verificationCodeForm.model()
            ?.let { verificationCode ->
                identity?.also {
                    // Mutates the stored identity in place, so the object given to configure
                    // carries the new code too; an empty code returns null instead.
                    it.verificationCode = verificationCode.ifEmpty { null } ?: return null
                    return it
                }
            }
    }

    override fun isValid(): Boolean {
        // An empty code counts as missing; identity is checked first, so with both absent only the
        // identifier error is raised.
        val verificationCode = findViewById<StringForm>(R.id.verificationCodeForm).model()?.takeIf { it.isNotEmpty() }

        identity ?: run {
            displayErrors(
                arrayOf(
                    FormError(Identity::identifier, Exception("Identifier is required."))
                )
            )
            return false
        }

        verificationCode ?: run {
            displayErrors(
                arrayOf(
                    FormError(Identity::verificationCode, Exception("Verification Code is required."))
                )
            )
            return false
        }

        return true
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach { error ->
            if(error.property == Identity::verificationCode) {
                val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
                verificationCodeForm.displayErrors(arrayOf(FormError(String::value, error.error)))
            }
        }
    }
}
