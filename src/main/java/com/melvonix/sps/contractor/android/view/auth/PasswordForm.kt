/*
 * A StringForm with its own password layout, valid only when the text has at least six characters;
 * it registers itself as the edit text's listener so each edit clears any error shown.
 */
package com.melvonix.sps.contractor.android.view.auth

import android.content.Context
import android.text.Editable
import android.util.AttributeSet

import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.StringForm
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PasswordForm(context: Context, attrs: AttributeSet) : StringForm(context, attrs) {

    override fun setup() {
        inflate(context, R.layout.form_password, this)

        findViewById<TextInputEditText>(R.id.editText).addTextChangedListener(this)
    }

    /**
     * A null model counts as invalid; five characters fail, six pass.
     */
    override fun isValid() = model()?.length?.let { it >= 6 } ?: false

    override fun afterTextChanged(s: Editable?) {
        findViewById<TextInputLayout>(R.id.textInputLayout).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.textInputLayout).error = null
    }
}
