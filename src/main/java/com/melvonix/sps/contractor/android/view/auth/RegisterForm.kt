/*
 * Inflates the registration layout and maps a Registration to and from its child forms. configure
 * pushes the USERPASS identity and the profile name down to the children. isValid checks the name
 * itself, then defers to the identity form. model rebuilds a Registration from the signed-in user
 * and the children's current values.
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
import com.melvonix.sps.domain.model.MemberProfile
import kotlinx.android.synthetic.main.form_register.view.*

open class RegisterForm constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), FormProtocol<Registration> {

    init {
        setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_register, this)
    }

    override fun configure(model: Registration?) {
        // Only the first USERPASS identity is used. With a null model or no match, the child form
        // is configured with null.
        val userpassFormIdentity = model?.identities?.find { it.identityType == Identity.IdentityType.USERPASS }
        userpassIdentityForm.configure(userpassFormIdentity)
        model?.profile?.let { profile ->
            nameStringForm?.configure(profile.name)
        }
    }

    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<Registration>>()
        nameStringForm.model().let { name ->
            if (name.isNullOrBlank()) {
                // A blank name is keyed to profile, which displayErrors routes to the name field.
                errors += FormError(Registration::profile, Exception("Name is required."))
            }
        }
        displayErrors(errors.toTypedArray())

        // Because of the short-circuit, the identity form is checked only once the name passes.
        return errors.isEmpty() && userpassIdentityForm.isValid()
    }

    override fun model(): Registration? {
        // Returns null when no user is signed in or the identity form yields no model.
        val user = OMUniverse.shared().currentUser?.user ?: return null
        val userpassIdentity = userpassIdentityForm.model() ?: return null
        val profile = MemberProfile(user).apply {
            this.name = nameStringForm.model()
        }
        // An EMAIL identity is added that reuses the USERPASS identifier, so both entries carry
        // the same identifier.
        val identities = arrayOf(userpassIdentity, Identity(user, Identity.IdentityType.EMAIL, userpassIdentity.identifier))

        return Registration(user, identities, profile)
    }

    override fun displayErrors(errors: Array<FormError<Registration>>) {
        errors.forEach {
            when (it.property) {
                Registration::profile -> {
                    // The error is rekeyed to String::value, the property the string child form
                    // handles.
                    nameStringForm.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                else -> {}
            }
        }
    }
}
