/*
 * Collects an email and password into a USERPASS Identity for the user currently held by
 * OMUniverse. The EmailForm and PasswordForm children come from form_userpass_identity and map to
 * Identity.identifier and Identity.challenge. configure fills only the email. model builds the
 * Identity from the raw child values. isValid applies the email and length rules and passes its
 * errors to displayErrors, which routes each one to the matching child.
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
import com.melvonix.sps.domain.isValidEmail

class UserpassIdentityForm @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs), FormProtocol<Identity> {

    init {
        setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_userpass_identity, this)
    }

    override fun configure(model: Identity?) {
        findViewById<EmailForm>(R.id.identifierForm).configure(model?.identifier)
        // The model's challenge is never passed on, because the password child always gets null.
        findViewById<PasswordForm>(R.id.passwordForm).configure(null)
    }

    override fun model(): Identity? {
        // Without a current user there is no owner for the Identity, so the result is null
        // whatever the fields hold.
        val user = OMUniverse.shared().currentUser?.user ?: return null
        // A blank email, such as three spaces, is treated like a missing one and makes model
        // return null.
        val identifier = findViewById<EmailForm>(R.id.identifierForm).model()?.let {
            return@let if (it.isBlank()) null else it
        }
        if (identifier == null) { return null }
        // model does not call isValid. A non-empty challenge shorter than 6 characters, or a
        // malformed email, still produces an Identity here.
        val challenge = findViewById<PasswordForm>(R.id.passwordForm).model()?.let {
            return@let if (it.isEmpty()) null else it
        }
        if (challenge == null) { return null }
        return Identity(
            user,
            Identity.IdentityType.USERPASS,
            identifier,
            challenge
        )
    }

    override fun isValid(): Boolean {
        val identifier = findViewById<EmailForm>(R.id.identifierForm).model()
        val challenge = findViewById<PasswordForm>(R.id.passwordForm).model()
        val errors = ArrayList<FormError<Identity>>()

        if (identifier == null || identifier.isBlank()) {
            errors.add(FormError(Identity::identifier, Exception("Email is required")))
        } else {
            // The format is checked only once the email is non-blank, so the identifier gets at
            // most one error.
            if (!identifier.isValidEmail()) {
                errors.add(FormError(Identity::identifier, Exception("Please enter a valid email address")))
            }
        }

        if (challenge == null || challenge.isEmpty() || challenge.length < 6) {
            errors.add(FormError(Identity::challenge, Exception("Minimum 6 characters")))
        }

        // This runs even when the list is empty, in which case displayErrors loops over nothing.
        displayErrors(errors.toTypedArray())
        return errors.isEmpty()
    }

    // Forwards each error to the child form that holds the matching field
    override fun displayErrors(errors: Array<FormError<Identity>>) {
        for (err in errors) {
            when (err.property) {
                Identity::identifier -> findViewById<EmailForm>(R.id.identifierForm).apply {
                    displayErrors(arrayOf(FormError(String::value, err.error)))
                }
                Identity::challenge -> findViewById<PasswordForm>(R.id.passwordForm).apply {
                    displayErrors(arrayOf(FormError(String::value, err.error)))
                }
            }
        }
    }
}
