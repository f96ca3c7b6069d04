/*
 * Inflates the profile form layout into this frame when the view is constructed; its FormProtocol
 * members keep no state, return a null model, ignore errors and always report the form as valid.
 */
package com.melvonix.sps.contractor.android.view.form

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.identity.Profile
import com.melvonix.sps.contractor.android.R

open class ProfileForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<Profile> {
    init {
        // Any subclass override of setup runs from here, before that subclass's own properties are
        // initialized.
        setup()
    }

    open fun setup() {
        inflate(context, R.layout.form_profile, this)
    }

    override fun configure(model: Profile?) {
    }

    override fun model(): Profile? = null

    override fun displayErrors(errors: Array<FormError<Profile>>) {

    }

    override fun isValid(): Boolean = true
}
