package com.melvonix.sps.contractor.android.view.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.ThemeHelper
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.util.regex.Pattern

// Phone number input with a country selector showing the country's flag and dial code.
class PhoneForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<String>, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {
    private var isRequired = false
    fun isRequired(): Boolean {
        return isRequired
    }
    fun setRequired(value: Boolean) {
        isRequired = value
    }

    private val rules = mutableListOf<Rule>()
    var error: CharSequence? = null
        set(value) {
            field = value
            applyBoxUnderlineAttributes()
            applyHintTextColor()
            // The error view is shown only while an error is set and hidden otherwise.
            val errorTextView = findViewById<TextView>(R.id.errorTextView)
            errorTextView?.text = error
            errorTextView?.visibility = if (error != null) View.VISIBLE else View.GONE
        }
    private var boxBackground: MaterialShapeDrawable? = null
    private var boxBackgroundMode = BOX_BACKGROUND_FILLED
    private var boxStrokeColor = 0
    private var boxBackgroundColor = 0
    private var boxStrokeWidthPx = 0f
    private var shapeAppearanceModel: ShapeAppearanceModel
    private var selectedCountry: Country? = null
        private set(value) {
            // Views change only when the country differs. The field is assigned either way, and a
            // null country shows just "+" with no flag.
            if (field != value) {
                findViewById<TextView>(R.id.dialCodeTextView)?.text = value?.dialCode ?: "+"
                // A missing flag asset leaves the current flag image as it is
                value?.let {
                    try {
                        val isoCountryCode = it.isoCountryCode
                        val flagImageStream = context.assets.open("phoneform_country_flags/${isoCountryCode}.png")
                        val flagImage = Drawable.createFromStream(flagImageStream, null)
                        findViewById<ImageView>(R.id.flagImageView)?.setImageDrawable(flagImage)
                    } catch (e: IOException) {
                        Unit
                    }
                } ?: findViewById<ImageView>(R.id.flagImageView)?.setImageBitmap(null)
            }
            field = value
        }
    private var isShowingCountrySelector = false
    private var hintTextColor: ColorStateList? = null
    init {
        shapeAppearanceModel = ShapeAppearanceModel.builder(context, attrs, R.attr.textInputStyle, R.style.Widget_Design_TextInputLayout).build()

        inflate(context, R.layout.form_phone, this)
        findViewById<TextInputEditText>(R.id.editText).addTextChangedListener(this)
        setOnTouchListener(this)
        findViewById<TextInputEditText>(R.id.editText).onFocusChangeListener = this
        // Styleable indices: 0 box stroke color, 1 hint, 2 hint text color
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            // Default hint colour is colorOnSurface at alpha 38 of 255. Styleable index 2 replaces
            // it when set.
            hintTextColor = ColorStateList.valueOf(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface)).withAlpha(38)
            try {
                if (hasValue(2)) {
                    hintTextColor = getColorStateList(2)
                }
                if (hasValue(1)) {
                    findViewById<TextView>(R.id.hintTextView).text = getString(1)
                }
            } finally {
                recycle()
            }
        }
        findViewById<TextView>(R.id.phoneNumberTextView)!!.setTextColor(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface))
        findViewById<TextView>(R.id.hintTextView)!!.setTextColor(hintTextColor)
        // The flag background and dial code text reuse the resting hint colour.
        hintTextColor?.defaultColor?.let {
            findViewById<ImageView>(R.id.flagImageView)!!.setBackgroundColor(it)
            findViewById<TextView>(R.id.dialCodeTextView)!!.setTextColor(it)
        }
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            try {
                // Falls back to the theme's boxStrokeColor when index 0 is unset.
                boxStrokeColor = getColor(0, ThemeHelper.getThemeColor(context, R.attr.boxStrokeColor))
            } finally {
                recycle()
            }
        }
        // The background must exist before applyBoxAttributes, which does nothing while it is
        // null. Its visibility choice for the underline also decides whether underline colouring
        // runs.
        assignBoxBackgroundByModel()
        applyBoxAttributes()
        applyBoxUnderlineAttributes()
        ViewCompat.setBackground(findViewById<ConstraintLayout>(R.id.inputContainer), boxBackground)
        applyDropdownIconAttributes()
        // Set after inflation because the setter writes to the inflated dial code and flag views.
        selectedCountry = deviceCountry()
        // Pattern.matches needs the whole text to match: "+6" then 10 or 11 digits, or "+60" then
        // 7 to 9 digits. "+60123456789" passes as "+6" followed by ten digits.
        addRule(Rule({ value ->
            Pattern.matches("(^\\+6[0-9]{10,11})|(^\\+60[0-9]{7,9})", value)
        }, "Invalid phone number (e.g. +6012345678)"))
    }
    private fun assignBoxBackgroundByModel() {
        when (boxBackgroundMode) {
            BOX_BACKGROUND_NONE -> {
                boxBackground = null
                findViewById<View>(R.id.boxUnderline).visibility = View.GONE
            }
            BOX_BACKGROUND_OUTLINE -> {
                boxBackground = MaterialShapeDrawable(shapeAppearanceModel)
                findViewById<View>(R.id.boxUnderline).visibility = View.GONE
            }
            BOX_BACKGROUND_FILLED -> {
                boxBackground = MaterialShapeDrawable(shapeAppearanceModel)
                findViewById<View>(R.id.boxUnderline).visibility = View.VISIBLE
            }
        }
    }
    private fun calculateBoxBackgroundColor(): Int {
        var fillColor = boxBackgroundColor
        // This local shadows the field. The field's old value is returned only outside filled mode
        // or when colorSurface resolves to 0.
        val boxBackgroundColor = ThemeHelper.getThemeColor(context, R.attr.colorSurface)
        if (boxBackgroundMode == BOX_BACKGROUND_FILLED && boxBackgroundColor != 0) {
            // In filled mode the fill is colorOnSurface at alpha 30, composited over colorSurface.
            val background = ColorStateList.valueOf(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface)).withAlpha(30)
            fillColor = ColorUtils.compositeColors(background.defaultColor, boxBackgroundColor)
        }
        return fillColor
    }
    private fun applyBoxAttributes() {
        if (boxBackground != null) {
            boxBackground!!.shapeAppearanceModel = shapeAppearanceModel
            if (canDrawOutlineStroke()) {
                boxBackground!!.setStroke(boxStrokeWidthPx, boxStrokeColor)
            }
            boxBackgroundColor = calculateBoxBackgroundColor()
            boxBackground!!.fillColor = ColorStateList.valueOf(boxBackgroundColor)
            applyBoxUnderlineAttributes()
            invalidate()
        }
    }
    private fun applyBoxUnderlineAttributes() {
        val boxUnderline = findViewById<View>(R.id.boxUnderline)
        if (boxUnderline != null && boxUnderline.visibility == View.VISIBLE) {
            if (canDrawStroke()) {
                // Precedence is error colour, then colorControlActivated while focused, then the
                // box stroke colour.
                boxUnderline.setBackgroundColor(if (error != null) ThemeHelper.getThemeColor(context, R.attr.colorError) else if (findViewById<TextInputEditText>(R.id.editText)!!.hasFocus()) ThemeHelper.getThemeColor(context, R.attr.colorControlActivated) else boxStrokeColor)
            }
            invalidate()
        }
    }
    private fun applyDropdownIconAttributes() {
        // Precedence is focus colour, then the resting hint colour, then whatever the hint view
        // currently shows.
        val dropdownIconColor: Int = when {
            findViewById<TextInputEditText>(R.id.editText)!!.hasFocus() -> {
                ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
            }
            hintTextColor == null -> {
                findViewById<TextView>(R.id.hintTextView).currentTextColor
            }
            else -> {
                hintTextColor!!.defaultColor
            }
        }
        val dropdownIcon = ContextCompat.getDrawable(context, R.drawable.ic_phoneform_country_selector_dropdown)
        dropdownIcon?.let {
            DrawableCompat.setTint(it, dropdownIconColor)
        }
        findViewById<ImageView>(R.id.dropdownIconImageView).setImageDrawable(dropdownIcon)
    }
    private fun applyHintTextColor() {
        val hintTextColor: Int = when {
            error != null -> {
                ThemeHelper.getThemeColor(context, R.attr.colorError)
            }
            findViewById<TextInputEditText>(R.id.editText)!!.hasFocus() -> {
                ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
            }
            else -> {
                // Falls back to the hint view's current colour when no hint colour is stored.
                this.hintTextColor?.defaultColor ?: findViewById<TextView>(R.id.hintTextView).currentTextColor
            }
        }
        findViewById<TextView>(R.id.hintTextView).setTextColor(hintTextColor)
    }
    private fun canDrawOutlineStroke(): Boolean {
        return boxBackgroundMode == BOX_BACKGROUND_OUTLINE && canDrawStroke()
    }
    private fun canDrawStroke(): Boolean {
        // Any width above -1, zero included, counts as drawable. A transparent stroke colour turns
        // stroking off.
        return boxStrokeWidthPx > -1 && boxStrokeColor != Color.TRANSPARENT
    }
    fun addRule(rule: Rule) {
        rules.add(rule)
    }
    override fun configure(model: String?) {
        // Null and "" both reset to the device country and empty the field.
        if ((model ?: "").isEmpty()) {
            selectedCountry = deviceCountry()
            findViewById<TextInputEditText>(R.id.editText)!!.setText(model)
        } else {
            // Strips everything but digits and puts one "+" in front, so "60 12-345 6789" becomes
            // "+60123456789" before the country lookup.
            val phoneNumber = String.format("+%s", model?.digitsOnly)
            val country = countryFromPhoneNumber(phoneNumber)
            val dialCode = country?.dialCode
            if (country != null && dialCode != null) {
                // Only the digits after the dial code go into the field. With a dial code of
                // "+60", "+60123456789" leaves "123456789".
                findViewById<TextInputEditText>(R.id.editText)!!.setText(phoneNumber.substring(phoneNumber.indexOf(dialCode) + dialCode.length))
            } else {
                // With no matching country, all digits stay in the field and the country below
                // becomes null, which clears the flag.
                findViewById<TextInputEditText>(R.id.editText)!!.setText(model?.digitsOnly)
            }
            selectedCountry = country
        }
    }
    override fun isValid(): Boolean {
        val phoneNumber = findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty()
        if (phoneNumber.isEmpty()) {
            if (isRequired) {
                displayErrors(arrayOf(FormError(String::length, Exception("${findViewById<TextView>(R.id.hintTextView).text ?: ""} is required."))))
            }
            // An empty field passes when not required, and then no rules run.
            return !isRequired
        }
        // Only the first failing rule's message is shown.
        val isFormatValid = rules.find { !it.validation(phoneNumber) }
        if (isFormatValid != null) {
            displayErrors(arrayOf(FormError(String::length, Exception(isFormatValid.errorMessage))))
        }
        return isFormatValid == null
    }
    override fun model(): String? {
        // Joins the dial code and the field text and then keeps only digits. "+60" and "123456789"
        // give "60123456789".
        val phoneNumber = String.format("%s%s", selectedCountry?.dialCode.orEmpty(), findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty())
        val model = phoneNumber.digitsOnly
        // Returns null when the field is empty or a rule fails. Calling this runs isValid, which
        // may show an error.
        return model.takeIf { isValid() && findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty().isNotEmpty() }
    }
    companion object {
        private const val BOX_BACKGROUND_NONE = 0
        private const val BOX_BACKGROUND_FILLED = 1
        private const val BOX_BACKGROUND_OUTLINE = 2
    }
}
