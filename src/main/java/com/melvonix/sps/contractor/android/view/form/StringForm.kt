/*
 * Wraps a Material text field in a reusable form view that holds one string, checks it against an
 * optional required flag and a list of rules, and shows the first failure as the layout's error.
 * The constructor inflates the layout through setup, then applies hint, helper text, end icon and
 * input type from XML attributes. Errors appear when isValid runs, or when the field loses focus
 * once a rule exists. Any edit clears them through afterTextChanged. configure loads a value and
 * also clears them.
 */
package com.melvonix.sps.contractor.android.view.form

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.melvonix.sps.contractor.android.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Returns its receiver unchanged, so String::value can serve as the property reference each
 * FormError in isValid is built with.
 */
val String.value: String
    get() = this

@Suppress("unused")
open class StringForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<String>, TextWatcher, View.OnFocusChangeListener {

    /**
     * validation returns true when the text is acceptable; errorMessage is shown as-is when it
     * returns false.
     */
    data class Rule(val validation: (String) -> Boolean, val errorMessage: String)

    /**
     * Kept in insertion order; both isValid and onFocusChange report only the first rule that
     * fails.
     */
    private val rules = mutableListOf<Rule>()
    var isRequired: Boolean = false
    var hint: String? = null
        set(value) {
            field = value
            findViewById<TextInputLayout>(R.id.textInputLayout)?.hint = value
        }
    var helperText: String? = null
        set(value) {
            field = value
            findViewById<TextInputLayout>(R.id.textInputLayout)?.helperText = value
        }
    /**
     * Only the setter writes to the edit text; the XML parsing in init writes the edit text
     * directly and leaves this field at its default.
     */
    var inputType: Int = InputType.TYPE_CLASS_TEXT
        set(value) {
            field = value
            findViewById<TextInputEditText>(R.id.editText)?.inputType = field
        }
    var showSoftInputOnFocus: Boolean = true
        set(value) {
            field = value
            // On API levels below 21 only the backing field changes and the edit text is left
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<TextInputEditText>(R.id.editText)?.showSoftInputOnFocus = value
            }
        }

    init {
        // Must come before the attribute block, which looks up the inflated views without null
        // checks; as an open call from the constructor it runs before a subclass's own property
        // initializers.
        setup()
        // Styleable indices: 0 end icon drawable, 1 end icon tint, 2 helper text, 3 hint, 4 input type
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.StringForm,
            0, 0
        ).apply {
            hint = getString(R.styleable.StringForm_hint)
            findViewById<TextInputLayout>(R.id.textInputLayout).hint = hint
            getString(R.styleable.StringForm_formHelperText)?.let {
                findViewById<TextInputLayout>(R.id.textInputLayout).helperText = it
            }
            getDrawable(R.styleable.StringForm_formEndIcon)?.let {
                findViewById<TextInputLayout>(R.id.textInputLayout).endIconDrawable = it
                findViewById<TextInputLayout>(R.id.textInputLayout).endIconMode =
                    TextInputLayout.END_ICON_CUSTOM
                findViewById<TextInputLayout>(R.id.textInputLayout).setEndIconTintList(
                    getColorStateList(R.styleable.StringForm_formEndIconTint))
            }
            (getString(R.styleable.StringForm_formInputType)?.split("|") ?: listOf()).forEach {
                val inputType = findViewById<TextInputEditText>(R.id.editText).inputType
                findViewById<TextInputEditText>(R.id.editText).inputType = when (it) {
                    "text" -> inputType or InputType.TYPE_CLASS_TEXT
                    "number" -> InputType.TYPE_CLASS_NUMBER
                    "phone" -> inputType or InputType.TYPE_CLASS_PHONE
                    "textEmailAddress" -> inputType or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    "textPostalAddress" -> inputType or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    "textPersonName" -> inputType or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    "numberDecimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    "textNoSuggestions" -> inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    "textFilter" -> inputType or InputType.TYPE_TEXT_VARIATION_FILTER
                    "textMultiLine" -> inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    "none" -> inputType or InputType.TYPE_NULL
                    "textCapCharacters" -> inputType or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    "textCapWords" -> inputType or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    "textCapSentences" -> inputType or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    "textAutoCorrect" -> inputType or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    "textAutoComplete" -> inputType or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    else -> inputType
                }
            }
        }.recycle()
    }

    open fun setup() {
        inflate(context, R.layout.form_string, this)
        findViewById<TextInputEditText>(R.id.editText).addTextChangedListener(this)
    }

    /**
     * Installs this view as the focus listener only if none is set yet, so rules also run when the
     * field loses focus.
     */
    fun addRule(rule: Rule) {
        rules.add(rule)
        if (findViewById<TextInputEditText>(R.id.editText).onFocusChangeListener == null) {
            findViewById<TextInputEditText>(R.id.editText).onFocusChangeListener = this
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // FrameLayout does not pass the enabled state to its children, so the edit text is updated
        // here.
        findViewById<TextInputEditText>(R.id.editText)?.isEnabled = enabled
    }

    /**
     * Resets the error state so a freshly loaded value starts with no message.
     */
    override fun configure(model: String?) {
        findViewById<TextInputEditText>(R.id.editText).setText(model)
        findViewById<TextInputLayout>(R.id.textInputLayout).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.textInputLayout).error = null
    }

    /**
     * The required check runs before any rule. For example, with isRequired set, hint "Email" and
     * empty text, the error reads "Email is required."; with a null hint it reads " is required.".
     */
    override fun isValid(): Boolean {
        val value = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
        if (isRequired && value.isEmpty()) {
            displayErrors(arrayOf(FormError(String::value, Exception("${hint ?: ""} is required."))))
            return false
        }
        rules.firstOrNull {
            !it.validation(value)
        }?.let {
            displayErrors(arrayOf(FormError(String::value, Exception(it.errorMessage))))
            return false
        }
        return true
    }

    override fun model(): String? {
        return findViewById<TextInputEditText>(R.id.editText).text?.toString()
    }

    /**
     * Only the first error is shown, and an entry whose error is null leaves the layout unchanged.
     */
    override fun displayErrors(errors: Array<FormError<String>>) {
        errors.firstOrNull()?.let { formError ->
            formError.error?.let {
                findViewById<TextInputLayout>(R.id.textInputLayout)?.isErrorEnabled = true
                findViewById<TextInputLayout>(R.id.textInputLayout).error =
                    it.localizedMessage
            }
        }
    }

    /**
     * This replaces any focus listener on the edit text, including the one addRule installs, so
     * rule checks on focus loss stop. Because addRule only sets its listener when none exists,
     * rules added later do not bring them back.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        findViewById<TextInputEditText>(R.id.editText).setOnClickListener(l)
        findViewById<TextInputEditText>(R.id.editText).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                l?.onClick(v)
            }
        }
    }

    /**
     * Runs the rules but not the required check, and never clears an existing error; clearing
     * happens only on edit or configure.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            val value = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
            rules.firstOrNull {
                !it.validation(value)
            }?.let {
                findViewById<TextInputLayout>(R.id.textInputLayout)?.isErrorEnabled = true
                findViewById<TextInputLayout>(R.id.textInputLayout)?.error = it.errorMessage
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Any text change, including setText from configure, removes the shown error until the next
     * validation.
     */
    override fun afterTextChanged(s: Editable?) {
        findViewById<TextInputLayout>(R.id.textInputLayout)?.isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.textInputLayout)?.error = null
    }

}
