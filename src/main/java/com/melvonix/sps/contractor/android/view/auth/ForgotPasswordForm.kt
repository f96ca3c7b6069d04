/*
 * Wraps an inflated EmailForm and adapts it to an Identity: configure, isValid and displayErrors
 * delegate to that field, while model combines the entered email with the currently signed-in
 * user.
 */
package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.FormError
import com.melvonix.sps.contractor.android.view.form.FormProtocol
import com.melvonix.sps.contractor.android.view.form.value

open class ForgotPasswordForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<Identity> {
    init {
        setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_forgot_password, this)
    }

    override fun configure(model: Identity?) {
        val emailForm = findViewById<EmailForm>(R.id.emailForm)
        emailForm.configure(model?.identifier)
    }

    override fun model(): Identity? {
        // No Identity is built without a signed-in user; the returns inside the let leave model
        // directly, and a missing or blank email also yields null.
        val user = OMUniverse.shared().currentUser?.user ?: return null
        val emailForm = findViewById<EmailForm>(R.id.emailForm)
        return emailForm.model()
            ?.let { userNameField ->
                return Identity(
                    user = user,
                    identityType = Identity.IdentityType.USERPASS,
                    identifier = userNameField.ifBlank { null }
                        ?: return null,
                )
            }
    }

    override fun isValid(): Boolean {
        return findViewById<EmailForm>(R.id.emailForm).isValid()
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        // Only identifier errors are shown, re-keyed to String::value so the email field accepts
        // them; errors for other properties are dropped.
        errors.forEach { error ->
            if(error.property == Identity::identifier) {
                val emailForm = findViewById<EmailForm>(R.id.emailForm)
                emailForm.displayErrors(arrayOf(FormError(String::value, error.error)))
            }
        }
    }
}
