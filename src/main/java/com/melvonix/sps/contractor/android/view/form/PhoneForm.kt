/*
 * Shows a phone-number field made of a country picker (flag and dial code) and a text box for the
 * remaining digits, checks the pair against validation rules and hands the joined number to the
 * form layer through FormProtocol<String>. Construction inflates the layout, reads the styled
 * attributes, builds the box background and picks a starting country from the SIM, the mobile
 * network or the default time zone. The country table is parsed from a JSON string once and shared
 * by every instance. configure splits an incoming number into a country and local digits, and
 * model joins them back only after isValid passes. Touch, focus and text callbacks on this same
 * instance restyle the underline, hint and dropdown icon and set or clear error, whose setter
 * repaints those parts too.
 */
package com.melvonix.sps.contractor.android.view.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.utils.convertDpToPixels
import com.melvonix.sps.contractor.android.view.ThemeHelper
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * PhoneForm is a FrameLayout that acts as its own TextWatcher, focus listener and touch listener,
 * so all three kinds of callbacks land on this one instance. Through FormProtocol<String> it
 * exposes its value as a String rather than as a Country.
 */
class PhoneForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), FormProtocol<String>, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {
    // Public so forms can mark a phone field required; its accessors are isRequired()/setRequired().
    var isRequired = false

    /**
     * Validation rules, checked in insertion order by isValid and by onFocusChange, which both
     * stop at the first failing rule and show only its message. The init block adds the dial-code
     * pattern rule first, so rules added later through addRule run after it. Nothing removes
     * entries or rejects duplicates, so adding the same rule twice makes it run twice.
     */
    private val rules = mutableListOf<Rule>()
    /**
     * Current error text. Setting it restyles the underline and hint colours, writes the text into
     * errorTextView and hides that view with GONE when the value is null, so the error row takes
     * no space. displayErrors and a failing check on focus loss set it. afterTextChanged clears it
     * on every edit.
     */
    var error: CharSequence? = null
        set(value) {
            // The backing field has to be assigned before the two apply calls below, because both
            // read error to choose the error colour; in the reverse order they would paint the
            // previous state.
            field = value
            applyBoxUnderlineAttributes()
            applyHintTextColor()
            // Looked up on each assignment and used through safe calls, so a layout without
            // errorTextView only skips the text and visibility update.
            val errorTextView = findViewById<TextView>(R.id.errorTextView)
            errorTextView?.text = error
            errorTextView?.visibility = if (error != null) View.VISIBLE else View.GONE
        }
    /**
     * Background drawable of inputContainer. It is null in the NONE mode and a
     * MaterialShapeDrawable built from shapeAppearanceModel in the other two modes.
     * assignBoxBackgroundByModel creates it, applyBoxAttributes styles it, and init attaches it to
     * the container.
     */
    private var boxBackground: MaterialShapeDrawable? = null
    /**
     * Box style: 0 none, 1 filled, 2 outline, matching the constants in the companion. It decides
     * whether the underline view is shown, whether the fill colour is tinted, and whether an
     * outline stroke is drawn. It starts as FILLED, so init shows the underline and tints the
     * fill.
     */
    private var boxBackgroundMode = BOX_BACKGROUND_FILLED
    /**
     * Resting colour of the underline and of the outline stroke, read in init from
     * formBoxStrokeColor, with the theme's boxStrokeColor as the default. A value of
     * Color.TRANSPARENT makes canDrawStroke false, which turns off both the underline recolouring
     * and the outline stroke.
     */
    private var boxStrokeColor = 0
    /**
     * Fill colour of the box. It starts at 0 and is replaced by the result of
     * calculateBoxBackgroundColor each time applyBoxAttributes runs. That method returns this
     * stored value unchanged when it does not tint.
     */
    private var boxBackgroundColor = 0
    /**
     * Stroke width in pixels handed to setStroke in outline mode. It stays 0f here, and since
     * canDrawStroke only asks for a value above -1, a width of 0 still counts as drawable.
     */
    private var boxStrokeWidthPx = 0f
    /**
     * Shape (corner treatment) of the box, taken from the textInputStyle theme attribute with
     * Widget_Design_TextInputLayout as the fallback style. It is given to every
     * MaterialShapeDrawable this class creates and reapplied in applyBoxAttributes.
     */
    private var shapeAppearanceModel: ShapeAppearanceModel
    /**
     * Country whose dial code prefixes the typed digits. The validation rule reads it when it
     * runs, model() reads it to build the result, and the selector marks it as checked. Only this
     * class can set it: from init, configure or a pick in the selector dialog.
     */
    private var selectedCountry: Country? = null
        private set(value) {
            // The dial code and flag views are updated only when the new value differs from the
            // stored one. Country is a data class, so two entries count as equal only if name,
            // dial code, ISO code and time zones all match; Australia and Christmas Island share
            // "+61" but are still different values.
            if (field != value) {
                // A null country leaves just "+" in the dial code view.
                findViewById<TextView>(R.id.dialCodeTextView)?.text = value?.dialCode ?: "+"
                // A missing flag asset leaves the current flag image as it is
                value?.let {
                    try {
                        val isoCountryCode = it.isoCountryCode
                        // Flag images are PNG assets named after the ISO code, so Malaysia ("MY")
                        // loads phoneform_country_flags/MY.png. An IOException from open or decode
                        // falls into the empty catch, which keeps whatever flag was shown before.
                        val flagImageStream = context.assets.open("phoneform_country_flags/${isoCountryCode}.png")
                        val flagImage = Drawable.createFromStream(flagImageStream, null)
                        findViewById<ImageView>(R.id.flagImageView)?.setImageDrawable(flagImage)
                    } catch (e: IOException) {
                    }
                } ?: findViewById<ImageView>(R.id.flagImageView)?.setImageBitmap(null)
            }
            // Assigned after the view updates, so the comparison above sees the previous value.
            // Assigning the same value again therefore costs no asset reads.
            field = value
        }
    /**
     * Keeps a second tap from stacking another selector dialog. It is set true right after show()
     * and set back to false by both the item callback and the Cancel button. Because the dialog is
     * not cancelable, those two are the only ways it closes.
     */
    private var isShowingCountrySelector = false
    /**
     * Colour used for the hint label, flag background, dial code text and, while unfocused and
     * error-free, the dropdown icon and hint. The init block defaults it to colorOnSurface at
     * alpha 38 of 255 and replaces it with formHintTextColor when that attribute is set.
     */
    private var hintTextColor: ColorStateList? = null
    init {
        // Built before the layout is inflated and before any background work, because
        // assignBoxBackgroundByModel needs it to create the drawable.
        shapeAppearanceModel = ShapeAppearanceModel.builder(context, attrs, R.attr.textInputStyle, R.style.Widget_Design_TextInputLayout).build()

        // Inflates form_phone as children of this frame. Every findViewById in this class depends
        // on this call having run first.
        inflate(context, R.layout.form_phone, this)
        // This instance is the text watcher, so each edit reaches afterTextChanged, which mirrors
        // the text and clears error.
        findViewById<TextInputEditText>(R.id.editText).addTextChangedListener(this)
        // The touch listener sits on the frame itself, so onTouch decides between opening the
        // country selector and moving the caret by where the touch lands.
        setOnTouchListener(this)
        // The focus listener is set on the edit text and not on the frame, so onFocusChange
        // follows the edit text's own focus, which the colour helpers check through hasFocus().
        findViewById<TextInputEditText>(R.id.editText).onFocusChangeListener = this
        // Styleable indices: 0 box stroke color, 1 hint, 2 hint text color
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            // Sets the default before the try block, so it stays in place when the attribute is
            // absent.
            hintTextColor = ColorStateList.valueOf(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface)).withAlpha(38)
            try {
                if (hasValue(R.styleable.PhoneForm_formHintTextColor)) {
                    hintTextColor = getColorStateList(R.styleable.PhoneForm_formHintTextColor)
                }
                if (hasValue(R.styleable.PhoneForm_hint)) {
                    findViewById<TextView>(R.id.hintTextView).text = getString(R.styleable.PhoneForm_hint)
                }
            } finally {
                // Recycled in finally so the TypedArray is given back even when reading a colour
                // or string throws.
                recycle()
            }
        }
        // phoneNumberTextView gets the full surface colour. afterTextChanged later copies the
        // typed text into it.
        findViewById<TextView>(R.id.phoneNumberTextView)!!.setTextColor(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface))
        findViewById<TextView>(R.id.hintTextView)!!.setTextColor(hintTextColor)
        // The flag background and the dial code text both take the hint's default colour. They
        // stay that colour through focus changes, because the focus handlers do not touch these
        // two views.
        hintTextColor?.defaultColor?.let {
            findViewById<ImageView>(R.id.flagImageView)!!.setBackgroundColor(it)
            findViewById<TextView>(R.id.dialCodeTextView)!!.setTextColor(it)
        }
        // A second attribute read, only for the stroke colour. When formBoxStrokeColor is missing
        // it falls back to the theme's boxStrokeColor.
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            try {
                boxStrokeColor = getColor(R.styleable.PhoneForm_formBoxStrokeColor, ThemeHelper.getThemeColor(context, R.attr.boxStrokeColor))
            } finally {
                recycle()
            }
        }
        // The order matters. assignBoxBackgroundByModel creates the drawable and sets underline
        // visibility, applyBoxAttributes styles that drawable, and applyBoxUnderlineAttributes
        // only colours an underline that is already visible. Only then is the drawable attached to
        // inputContainer.
        assignBoxBackgroundByModel()
        applyBoxAttributes()
        applyBoxUnderlineAttributes()
        ViewCompat.setBackground(findViewById<ConstraintLayout>(R.id.inputContainer), boxBackground)
        applyDropdownIconAttributes()
        // Runs the selectedCountry setter, which fills the dial code and flag views. If
        // deviceCountry returns null, the value equals the initial null, so the views keep what
        // the layout gave them.
        selectedCountry = deviceCountry()
        // The field holds the number without its dial code, so the rule checks the selected dial
        // code followed by the text. Pattern.matches needs the whole of it to match: "+6" then 10
        // or 11 digits, or "+60" then 7 to 9 digits. "+60123456789" passes as "+6" followed by ten
        // digits.
        addRule(Rule({ value ->
            Pattern.matches("(^\\+6[0-9]{10,11})|(^\\+60[0-9]{7,9})", selectedCountry?.dialCode.orEmpty() + value)
        }, "Invalid phone number (e.g. +6012345678)"))
    }
    /**
     * Maps boxBackgroundMode to a background drawable and underline visibility: NONE gives no
     * drawable, OUTLINE gives a drawable without the underline, and FILLED gives a drawable with
     * the underline. Any other value changes nothing.
     */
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
    /**
     * Returns the stored fill when not tinting. In FILLED mode with a non-zero colorSurface, it
     * lays colorOnSurface at alpha 30 over colorSurface. For example, black on white gives each
     * channel 255 × (255 − 30) / 255 = 225, so 0xFFE1E1E1.
     */
    private fun calculateBoxBackgroundColor(): Int {
        var fillColor = boxBackgroundColor
        // This local shadows the field of the same name. The field only supplies the starting
        // value of fillColor above.
        val boxBackgroundColor = ThemeHelper.getThemeColor(context, R.attr.colorSurface)
        if (boxBackgroundMode == BOX_BACKGROUND_FILLED && boxBackgroundColor != 0) {
            val background = ColorStateList.valueOf(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface)).withAlpha(30)
            fillColor = ColorUtils.compositeColors(background.defaultColor, boxBackgroundColor)
        }
        return fillColor
    }
    /**
     * Does nothing when there is no drawable (NONE mode). Otherwise it reapplies the shape, adds a
     * stroke only in outline mode, stores and applies the computed fill, and refreshes the
     * underline colour before invalidating.
     */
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
    /**
     * Colours the underline only while it is visible and a stroke can be drawn. The priority is
     * the error colour first, then colorControlActivated while the edit text has focus, then
     * boxStrokeColor. It is called from the error setter, from applyBoxAttributes and on every
     * focus change.
     */
    private fun applyBoxUnderlineAttributes() {
        val boxUnderline = findViewById<View>(R.id.boxUnderline)
        if (boxUnderline != null && boxUnderline.visibility == View.VISIBLE) {
            if (canDrawStroke()) {
                boxUnderline.setBackgroundColor(if (error != null) ThemeHelper.getThemeColor(context, R.attr.colorError) else if (findViewById<TextInputEditText>(R.id.editText)!!.hasFocus()) ThemeHelper.getThemeColor(context, R.attr.colorControlActivated) else boxStrokeColor)
            }
            invalidate()
        }
    }
    /**
     * Recolours the dropdown arrow: colorControlActivated while the edit text has focus, otherwise
     * the hint colour, falling back to the hint view's current colour when no hint colour list is
     * set. The drawable is fetched and tinted again on each call, then put into
     * dropdownIconImageView.
     */
    private fun applyDropdownIconAttributes() {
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
    /**
     * Chooses the hint label colour: colorError when there is an error, colorControlActivated
     * while focused, otherwise the configured hint colour or, if that is null, the label's current
     * colour. The local variable shadows the field, which is why the else branch reads
     * this.hintTextColor.
     */
    private fun applyHintTextColor() {
        val hintTextColor: Int = when {
            error != null -> {
                ThemeHelper.getThemeColor(context, R.attr.colorError)
            }
            findViewById<TextInputEditText>(R.id.editText)!!.hasFocus() -> {
                ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
            }
            else -> {
                this.hintTextColor?.defaultColor ?: findViewById<TextView>(R.id.hintTextView).currentTextColor
            }
        }
        findViewById<TextView>(R.id.hintTextView).setTextColor(hintTextColor)
    }
    /**
     * An outline stroke is drawn only in OUTLINE mode and only when canDrawStroke allows it.
     */
    private fun canDrawOutlineStroke(): Boolean {
        return boxBackgroundMode == BOX_BACKGROUND_OUTLINE && canDrawStroke()
    }
    /**
     * Both the width test and the colour test must pass. With the default width of 0f, only a
     * transparent stroke colour turns stroking off.
     */
    private fun canDrawStroke(): Boolean {
        return boxStrokeWidthPx > -1 && boxStrokeColor != Color.TRANSPARENT
    }
    /**
     * Appends to the end of rules. The rule is therefore checked after every rule already present,
     * including the built-in dial-code pattern.
     */
    fun addRule(rule: Rule) {
        rules.add(rule)
    }
    /**
     * Fills the view from a stored number. Null or empty resets the country to the device guess
     * and clears the text. Any other value gets "+" put in front of its digitsOnly form; the
     * longest matching dial code then picks the country and is stripped from the text. Each
     * setText fires afterTextChanged, which clears any shown error.
     */
    override fun configure(model: String?) {
        if ((model ?: "").isEmpty()) {
            selectedCountry = deviceCountry()
            findViewById<TextInputEditText>(R.id.editText)!!.setText(model)
        } else {
            // For example, if digitsOnly yields "60123456789", phoneNumber becomes "+60123456789".
            // countryFromPhoneNumber then returns Malaysia ("+60") and the text box receives
            // "123456789".
            val phoneNumber = String.format("+%s", model?.digitsOnly)
            val country = countryFromPhoneNumber(phoneNumber)
            val dialCode = country?.dialCode
            if (country != null && dialCode != null) {
                // Since countryFromPhoneNumber only returns codes the number starts with, indexOf
                // finds the code at 0, so the substring starts right after it.
                findViewById<TextInputEditText>(R.id.editText)!!.setText(phoneNumber.substring(phoneNumber.indexOf(dialCode) + dialCode.length))
            } else {
                // When no dial code matches, the digits go into the text box whole and
                // selectedCountry becomes null below, so the dial code view shows just "+".
                findViewById<TextInputEditText>(R.id.editText)!!.setText(model?.digitsOnly)
            }
            // The country is set after the text, so the afterTextChanged fired by setText runs
            // while the previous country is still selected.
            selectedCountry = country
        }
    }
    /**
     * Checks only the text box, without the dial code. Empty text is valid unless isRequired is
     * set, in which case it shows a "<hint> is required." error. Non-empty text must pass every
     * rule, and the first failure's message is shown. A passing check returns true without
     * clearing an earlier error.
     */
    override fun isValid(): Boolean {
        val phoneNumber = findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty()
        if (phoneNumber.isEmpty()) {
            if (isRequired) {
                // With a hint of "Phone", the message reads "Phone is required." displayErrors
                // shows it through the exception's localizedMessage.
                displayErrors(arrayOf(FormError(String::length, Exception("${findViewById<TextView>(R.id.hintTextView).text ?: ""} is required."))))
            }
            return !isRequired
        }
        // find stops at the first rule whose validation returns false, so only that rule's message
        // can appear.
        val failedRule = rules.find { !it.validation(phoneNumber) }
        if (failedRule != null) {
            displayErrors(arrayOf(FormError(String::length, Exception(failedRule.errorMessage))))
        }
        return failedRule == null
    }
    /**
     * Builds dial code plus typed text, for example "+60" and "123456789" give "+60123456789", and
     * returns its digitsOnly form. It returns null when the text is empty or isValid fails.
     * Because isValid can display errors, calling model() can put an error on screen as a side
     * effect.
     */
    override fun model(): String? {
        val phoneNumber = String.format("%s%s", selectedCountry?.dialCode.orEmpty(), findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty())
        val model = phoneNumber.digitsOnly
        return model.takeIf { isValid() && findViewById<TextInputEditText>(R.id.editText).text?.toString().orEmpty().isNotEmpty() }
    }
    /*
		Rules list. Each rule must contain a validation and an error message.
		 */
    data class Rule(val validation: (String) -> Boolean, val errorMessage: String)
    /*
		Shows the first of the given errors on the form.
		 */
    override fun displayErrors(errors: Array<FormError<String>>) {
        /**
         * Only the first error is shown. An empty array leaves the current error as it is. For an
         * exception built with a message, localizedMessage returns that message.
         */
        errors.firstOrNull()?.let { error ->
            this.error = error.error.localizedMessage
        }
    }
    /*
		Shows the country selector when the user presses the country dropdown.
		 */
    private fun showCountrySelector() {
        // Returns early while a selector dialog is already open.
        if (isShowingCountrySelector) {
            return
        }
        // Rows are the countries' display names in allCountries order, such as "Malaysia (+60)".
        // The click index can therefore address allCountries directly.
        val listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, allCountries.map { it.displayName })
        // indexOf uses data-class equality. A null selectedCountry gives -1, which makes the
        // dialog start with no row checked.
        var position = PhoneForm.allCountries.indexOf(selectedCountry)
        AlertDialog.Builder(
            context
        ).apply {
            // Not cancelable, so back presses and outside taps do not close the dialog. That keeps
            // the isShowingCountrySelector reset inside the two button paths below.
            setCancelable(false)
            // The title is the hint followed by "Country Code", for example "Phone Country Code".
            setTitle("${findViewById<TextView>(R.id.hintTextView).text ?: ""} Country Code")
            // A tap selects the country at the same index, which updates the dial code and flag
            // through the setter, then closes the dialog and clears the guard.
            setSingleChoiceItems(listAdapter, position) { dialog, which ->
                selectedCountry = PhoneForm.allCountries[which]
                dialog.dismiss()
                isShowingCountrySelector = false
            }
            setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
                isShowingCountrySelector = false
            }
        }.also{
            // The guard is raised right after show() returns, and both close paths lower it again.
            it.show()
            isShowingCountrySelector = true
        }
    }
    /*
		Finds country based on the phone number.
		@param phoneNumber = Phone number to test
		@returns country based on phone number or null if not found
		 */
    private fun countryFromPhoneNumber(phoneNumber: String): Country? {
        // Sorting by dial-code length, longest first, makes the most specific prefix win. For
        // "+12645551234", both Anguilla's "+1264" and the "+1" entries match, and Anguilla comes
        // first. The sort is stable, so codes of equal length keep their JSON order, which puts
        // Canada ahead of the United States for "+1".
        val sortedCountries = allCountries.sortedByDescending { it.dialCode.length }
        val possibleCountries = sortedCountries.filter { phoneNumber.startsWith(it.dialCode) }

        // When several entries match and the device's country has the same dial code as the top
        // match, the device's country is returned instead. For example, "+12125550000" matches
        // only the "+1" codes (Canada first), but a US device gets the United States. Likewise, a
        // Jersey device gets Jersey for a "+44" number rather than the United Kingdom.
        if (possibleCountries.size > 1) {
            deviceCountry()?.let {
                if (possibleCountries.firstOrNull()?.dialCode == it.dialCode) {
                    return it
                }
            }
        }
        // Otherwise the longest, earliest listed match is returned, or null when no dial code is a
        // prefix.
        return possibleCountries.firstOrNull()
    }
    /*
		Finds country of the device from setting.
		Attempt to get the ISO code from SIM card and then the mobile network.
		If the SIM card is not ready or there is no telephony service, then just use the current time zone.
		@returns the country of the device or None if not found
		 */
    private fun deviceCountry(): Country? {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { telephonyManager ->
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                // The ISO value is uppercased to match the table, so a SIM reporting "my" matches
                // Malaysia's "MY".
                val currentCountryCode = if (telephonyManager.simCountryIso != null) {
                    telephonyManager.simCountryIso?.uppercase(Locale.getDefault())
                } else {
                    telephonyManager.networkCountryIso?.uppercase(Locale.getDefault())
                }

                return allCountries.firstOrNull { it.isoCountryCode == currentCountryCode }
            }
        }

        // The first listed country containing the zone wins, so "Asia/Kuala_Lumpur" gives
        // Malaysia. Entries without timeZoneIds, such as Netherlands Antilles, can never be picked
        // here.
        return allCountries.firstOrNull { TimeZone.getDefault().id in it.timeZoneIds }
    }
    /*
		OnTouchListener
		 */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only ACTION_DOWN is handled. The frame takes focus, and then the touch's x position is
        // compared with the edit text's left edge, which is measured in the coordinates of the
        // edit text's parent. Touches left of that edge open the country selector; any other touch
        // moves the caret to the end of the text.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            this.requestFocus()
            if (event.x < findViewById<TextInputEditText>(R.id.editText).left) {
                // Show country selector.
                showCountrySelector()
            } else {
                // Set the cursor on the editText.
                val editText = findViewById<TextInputEditText>(R.id.editText)
                // Places the caret after the last character, or at 0 when the text is null.
                editText.setSelection(editText.text?.length ?: 0)
            }
            // Returning true consumes the down event, so the rest of the gesture comes to this
            // listener. Events other than ACTION_DOWN return false.
            return true
        }

        return false
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }
    /*
		OnFocusChangeListener
		 */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Thickens the underline to 2 dp while focused and returns it to 1 dp on blur, converted
        // through convertDpToPixels. This only happens when the underline is visible; reassigning
        // layoutParams makes the view re-lay itself out.
        findViewById<View>(R.id.boxUnderline)?.apply {
            if (visibility == View.VISIBLE) {
                val params = this.layoutParams
                params.height = this@PhoneForm.context.convertDpToPixels(if (hasFocus) 2 else 1)
                this.layoutParams = params
            }
        }

        // Refreshes the underline, dropdown icon and hint colours for the new focus state. Each
        // helper reads hasFocus() from the edit text itself.
        applyBoxUnderlineAttributes()
        applyDropdownIconAttributes()
        applyHintTextColor()

        // On blur, the text is checked against the rules, and a failure sets error only when the
        // text is not empty. Empty text and the required check are left to isValid. A passing
        // check does not clear an existing error; the next edit does.
        if (!hasFocus) {
            val text = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
            rules.firstOrNull { !it.validation(text) }?.let {
                if (text.isNotEmpty()) {
                    error = it.errorMessage
                }
            }
        }
    }
    /*
		TextWatcher
		 */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    /**
     * Runs after every edit, including the setText calls in configure. It copies the text into
     * phoneNumberTextView and clears error; through the setter, that also resets the underline and
     * hint colours and hides the error row.
     */
    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        findViewById<TextView>(R.id.phoneNumberTextView).text = text
        error = null
    }
    /*
		Description of country.
		@property name = Name of country
		@property dialCode = Dial code
		@property isoCountryCode = Country code
		@property timeZoneIds = List of time zones
		 */
    private data class Country(
        val name: String,
        val dialCode: String,
        val isoCountryCode: String,
        val timeZoneIds: List<String>
    ) {
        /**
         * Builds a Country from one JSON object. getString throws JSONException when name,
         * dialCode or isoCountryCode is missing. A missing or non-array timeZoneIds gives an empty
         * list, and array items that are not strings are skipped.
         */
        constructor(dictionary: JSONObject) : this(
            dictionary.getString("name"),
            dictionary.getString("dialCode"),
            dictionary.getString("isoCountryCode"),
            dictionary.optJSONArray("timeZoneIds")?.let { jsonArray ->
                kotlin.run {
                    ArrayList<String>().apply {
                        // The half-open range runs from 0 to length − 1, so an empty array adds
                        // nothing.
                        for (i in 0..<jsonArray.length()) {
                            jsonArray.opt(i).let { id ->
                                kotlin.run {
                                    (id as? String)?.let {
                                        add(it)
                                    }
                                }
                            }
                        }
                    }
                }
            }.orEmpty()
        )
        /**
         * Text shown in the selector rows, for example "Malaysia (+60)" for name "Malaysia" and
         * dial code "+60".
         */
        val displayName: String
            get() = "$name ($dialCode)"
    }

    /**
     * Holds the country JSON, the box-mode constants and the lazily parsed country array. Because
     * allCountries is parsed only on first read, any change to COUNTRIES_JSON made after the first
     * PhoneForm is built has no effect on the list.
     */
    companion object {
        /**
         * The JSON keys (name, dialCode, isoCountryCode, timeZoneIds) are read by
         * Country(JSONObject) when allCountries is first read. A missing name, dialCode or
         * isoCountryCode throws; a missing or non-list timeZoneIds gives an empty list.
         */
        var COUNTRIES_JSON = """
[
    {
        "name": "Israel",
        "dialCode": "+972",
        "isoCountryCode": "IL",
        "timeZoneIds": ["Asia/Jerusalem"]
    },
    {
        "name": "Afghanistan",
        "dialCode": "+93",
        "isoCountryCode": "AF",
        "timeZoneIds": ["Asia/Kabul"]
    },
    {
        "name": "Albania",
        "dialCode": "+355",
        "isoCountryCode": "AL",
        "timeZoneIds": ["Europe/Tirane"]
    },
    {
        "name": "Algeria",
        "dialCode": "+213",
        "isoCountryCode": "DZ",
        "timeZoneIds": ["Africa/Algiers"]
    },
    {
        "name": "American Samoa",
        "dialCode": "+1684",
        "isoCountryCode": "AS",
        "timeZoneIds": ["Pacific/Pago_Pago"]
    },
    {
        "name": "Andorra",
        "dialCode": "+376",
        "isoCountryCode": "AD",
        "timeZoneIds": ["Europe/Andorra"]
    },
    {
        "name": "Angola",
        "dialCode": "+244",
        "isoCountryCode": "AO",
        "timeZoneIds": ["Africa/Luanda"]
    },
    {
        "name": "Anguilla",
        "dialCode": "+1264",
        "isoCountryCode": "AI",
        "timeZoneIds": ["America/Anguilla"]
    },
    {
        "name": "Antigua and Barbuda",
        "dialCode": "+1268",
        "isoCountryCode": "AG",
        "timeZoneIds": ["America/Antigua"]
    },
    {
        "name": "Argentina",
        "dialCode": "+54",
        "isoCountryCode": "AR",
        "timeZoneIds": ["America/Argentina/Buenos_Aires", "America/Argentina/Catamarca", "America/Argentina/Cordoba", "America/Argentina/Jujuy", "America/Argentina/La_Rioja", "America/Argentina/Mendoza", "America/Argentina/Rio_Gallegos", "America/Argentina/Salta", "America/Argentina/San_Juan", "America/Argentina/San_Luis", "America/Argentina/Tucuman", "America/Argentina/Ushuaia"]
    },
    {
        "name": "Armenia",
        "dialCode": "+374",
        "isoCountryCode": "AM",
        "timeZoneIds": ["Asia/Yerevan"]
    },
    {
        "name": "Aruba",
        "dialCode": "+297",
        "isoCountryCode": "AW",
        "timeZoneIds": ["America/Aruba"]
    },
    {
        "name": "Australia",
        "dialCode": "+61",
        "isoCountryCode": "AU",
        "timeZoneIds": ["Antarctica/Macquarie", "Australia/Adelaide", "Australia/Brisbane", "Australia/Broken_Hill", "Australia/Currie", "Australia/Darwin", "Australia/Eucla", "Australia/Hobart", "Australia/Lindeman", "Australia/Lord_Howe", "Australia/Melbourne", "Australia/Perth", "Australia/Sydney"]
    },
    {
        "name": "Austria",
        "dialCode": "+43",
        "isoCountryCode": "AT",
        "timeZoneIds": ["Europe/Vienna"]
    },
    {
        "name": "Azerbaijan",
        "dialCode": "+994",
        "isoCountryCode": "AZ",
        "timeZoneIds": ["Asia/Baku"]
    },
    {
        "name": "Bahamas",
        "dialCode": "+1242",
        "isoCountryCode": "BS",
        "timeZoneIds": ["America/Nassau"]
    },
    {
        "name": "Bahrain",
        "dialCode": "+973",
        "isoCountryCode": "BH",
        "timeZoneIds": ["Asia/Bahrain"]
    },
    {
        "name": "Bangladesh",
        "dialCode": "+880",
        "isoCountryCode": "BD",
        "timeZoneIds": ["Asia/Dhaka"]
    },
    {
        "name": "Barbados",
        "dialCode": "+1246",
        "isoCountryCode": "BB",
        "timeZoneIds": ["America/Barbados"]
    },
    {
        "name": "Belarus",
        "dialCode": "+375",
        "isoCountryCode": "BY",
        "timeZoneIds": ["Europe/Minsk"]
    },
    {
        "name": "Belgium",
        "dialCode": "+32",
        "isoCountryCode": "BE",
        "timeZoneIds": ["Europe/Brussels"]
    },
    {
        "name": "Belize",
        "dialCode": "+501",
        "isoCountryCode": "BZ",
        "timeZoneIds": ["America/Belize"]
    },
    {
        "name": "Benin",
        "dialCode": "+229",
        "isoCountryCode": "BJ",
        "timeZoneIds": ["Africa/Porto-Novo"]
    },
    {
        "name": "Bermuda",
        "dialCode": "+1441",
        "isoCountryCode": "BM",
        "timeZoneIds": ["Atlantic/Bermuda"]
    },
    {
        "name": "Bhutan",
        "dialCode": "+975",
        "isoCountryCode": "BT",
        "timeZoneIds": ["Asia/Thimphu"]
    },
    {
        "name": "Bosnia and Herzegovina",
        "dialCode": "+387",
        "isoCountryCode": "BA",
        "timeZoneIds": ["Europe/Sarajevo"]
    },
    {
        "name": "Botswana",
        "dialCode": "+267",
        "isoCountryCode": "BW",
        "timeZoneIds": ["Africa/Gaborone"]
    },
    {
        "name": "Brazil",
        "dialCode": "+55",
        "isoCountryCode": "BR",
        "timeZoneIds": ["America/Araguaina", "America/Bahia", "America/Belem", "America/Boa_Vista", "America/Campo_Grande", "America/Cuiaba", "America/Eirunepe", "America/Fortaleza", "America/Maceio", "America/Manaus", "America/Noronha", "America/Porto_Velho", "America/Recife", "America/Rio_Branco", "America/Santarem", "America/Sao_Paulo"]
    },
    {
        "name": "British Indian Ocean Territory",
        "dialCode": "+246",
        "isoCountryCode": "IO",
        "timeZoneIds": ["Indian/Chagos"]
    },
    {
        "name": "Bulgaria",
        "dialCode": "+359",
        "isoCountryCode": "BG",
        "timeZoneIds": ["Europe/Sofia"]
    },
    {
        "name": "Burkina Faso",
        "dialCode": "+226",
        "isoCountryCode": "BF",
        "timeZoneIds": ["Africa/Ouagadougou"]
    },
    {
        "name": "Burundi",
        "dialCode": "+257",
        "isoCountryCode": "BI",
        "timeZoneIds": ["Africa/Bujumbura"]
    },
    {
        "name": "Cambodia",
        "dialCode": "+855",
        "isoCountryCode": "KH",
        "timeZoneIds": ["Asia/Phnom_Penh"]
    },
    {
        "name": "Cameroon",
        "dialCode": "+237",
        "isoCountryCode": "CM",
        "timeZoneIds": ["Africa/Douala"]
    },
    {
        "name": "Canada",
        "dialCode": "+1",
        "isoCountryCode": "CA",
        "timeZoneIds": ["America/Atikokan", "America/Blanc-Sablon", "America/Cambridge_Bay", "America/Creston", "America/Dawson", "America/Dawson_Creek", "America/Edmonton", "America/Fort_Nelson", "America/Glace_Bay", "America/Goose_Bay", "America/Halifax", "America/Inuvik", "America/Iqaluit", "America/Moncton", "America/Nipigon", "America/Pangnirtung", "America/Rainy_River", "America/Rankin_Inlet", "America/Regina", "America/Resolute", "America/St_Johns", "America/Swift_Current", "America/Thunder_Bay", "America/Toronto", "America/Vancouver", "America/Whitehorse", "America/Winnipeg", "America/Yellowknife"]
    },
    {
        "name": "Cape Verde",
        "dialCode": "+238",
        "isoCountryCode": "CV",
        "timeZoneIds": ["Atlantic/Cape_Verde"]
    },
    {
        "name": "Cayman Islands",
        "dialCode": "+ 345",
        "isoCountryCode": "KY",
        "timeZoneIds": ["America/Cayman"]
    },
    {
        "name": "Central African Republic",
        "dialCode": "+236",
        "isoCountryCode": "CF",
        "timeZoneIds": ["Africa/Bangui"]
    },
    {
        "name": "Chad",
        "dialCode": "+235",
        "isoCountryCode": "TD",
        "timeZoneIds": ["Africa/Ndjamena"]
    },
    {
        "name": "Chile",
        "dialCode": "+56",
        "isoCountryCode": "CL",
        "timeZoneIds": ["America/Punta_Arenas", "America/Santiago", "Pacific/Easter"]
    },
    {
        "name": "China",
        "dialCode": "+86",
        "isoCountryCode": "CN",
        "timeZoneIds": ["Asia/Shanghai", "Asia/Urumqi"]
    },
    {
        "name": "Christmas Island",
        "dialCode": "+61",
        "isoCountryCode": "CX",
        "timeZoneIds": ["Indian/Christmas"]
    },
    {
        "name": "Colombia",
        "dialCode": "+57",
        "isoCountryCode": "CO",
        "timeZoneIds": ["America/Bogota"]
    },
    {
        "name": "Comoros",
        "dialCode": "+269",
        "isoCountryCode": "KM",
        "timeZoneIds": ["Indian/Comoro"]
    },
    {
        "name": "Congo",
        "dialCode": "+242",
        "isoCountryCode": "CG",
        "timeZoneIds": ["Africa/Lubumbashi", "Africa/Brazzaville"]
    },
    {
        "name": "Cook Islands",
        "dialCode": "+682",
        "isoCountryCode": "CK",
        "timeZoneIds": ["Pacific/Rarotonga"]
    },
    {
        "name": "Costa Rica",
        "dialCode": "+506",
        "isoCountryCode": "CR",
        "timeZoneIds": ["America/Costa_Rica"]
    },
    {
        "name": "Croatia",
        "dialCode": "+385",
        "isoCountryCode": "HR",
        "timeZoneIds": ["Europe/Zagreb"]
    },
    {
        "name": "Cuba",
        "dialCode": "+53",
        "isoCountryCode": "CU",
        "timeZoneIds": ["America/Havana"]
    },
    {
        "name": "Cyprus",
        "dialCode": "+357",
        "isoCountryCode": "CY",
        "timeZoneIds": ["Asia/Famagusta", "Asia/Nicosia"]
    },
    {
        "name": "Czech Republic",
        "dialCode": "+420",
        "isoCountryCode": "CZ",
        "timeZoneIds": ["Europe/Prague"]
    },
    {
        "name": "Denmark",
        "dialCode": "+45",
        "isoCountryCode": "DK",
        "timeZoneIds": ["Europe/Copenhagen"]
    },
    {
        "name": "Djibouti",
        "dialCode": "+253",
        "isoCountryCode": "DJ",
        "timeZoneIds": ["Africa/Djibouti"]
    },
    {
        "name": "Dominica",
        "dialCode": "+1767",
        "isoCountryCode": "DM",
        "timeZoneIds": ["America/Dominica"]
    },
    {
        "name": "Dominican Republic",
        "dialCode": "+1849",
        "isoCountryCode": "DO",
        "timeZoneIds": ["America/Santo_Domingo"]
    },
    {
        "name": "Ecuador",
        "dialCode": "+593",
        "isoCountryCode": "EC",
        "timeZoneIds": ["America/Guayaquil", "Pacific/Galapagos"]
    },
    {
        "name": "Egypt",
        "dialCode": "+20",
        "isoCountryCode": "EG",
        "timeZoneIds": ["Africa/Cairo"]
    },
    {
        "name": "El Salvador",
        "dialCode": "+503",
        "isoCountryCode": "SV",
        "timeZoneIds": ["America/El_Salvador"]
    },
    {
        "name": "Equatorial Guinea",
        "dialCode": "+240",
        "isoCountryCode": "GQ",
        "timeZoneIds": ["Africa/Malabo"]
    },
    {
        "name": "Eritrea",
        "dialCode": "+291",
        "isoCountryCode": "ER",
        "timeZoneIds": ["Africa/Asmara"]
    },
    {
        "name": "Estonia",
        "dialCode": "+372",
        "isoCountryCode": "EE",
        "timeZoneIds": ["Europe/Tallinn"]
    },
    {
        "name": "Ethiopia",
        "dialCode": "+251",
        "isoCountryCode": "ET",
        "timeZoneIds": ["Africa/Addis_Ababa"]
    },
    {
        "name": "Faroe Islands",
        "dialCode": "+298",
        "isoCountryCode": "FO",
        "timeZoneIds": ["Atlantic/Faroe"]
    },
    {
        "name": "Fiji",
        "dialCode": "+679",
        "isoCountryCode": "FJ",
        "timeZoneIds": ["Pacific/Fiji"]
    },
    {
        "name": "Finland",
        "dialCode": "+358",
        "isoCountryCode": "FI",
        "timeZoneIds": ["Europe/Helsinki"]
    },
    {
        "name": "France",
        "dialCode": "+33",
        "isoCountryCode": "FR",
        "timeZoneIds": ["Europe/Paris"]
    },
    {
        "name": "French Guiana",
        "dialCode": "+594",
        "isoCountryCode": "GF",
        "timeZoneIds": ["America/Cayenne"]
    },
    {
        "name": "French Polynesia",
        "dialCode": "+689",
        "isoCountryCode": "PF",
        "timeZoneIds": ["Pacific/Gambier", "Pacific/Marquesas", "Pacific/Tahiti"]
    },
    {
        "name": "Gabon",
        "dialCode": "+241",
        "isoCountryCode": "GA",
        "timeZoneIds": ["Africa/Libreville"]
    },
    {
        "name": "Gambia",
        "dialCode": "+220",
        "isoCountryCode": "GM",
        "timeZoneIds": ["Africa/Banjul"]
    },
    {
        "name": "Georgia",
        "dialCode": "+995",
        "isoCountryCode": "GE",
        "timeZoneIds": ["Asia/Tbilisi"]
    },
    {
        "name": "Germany",
        "dialCode": "+49",
        "isoCountryCode": "DE",
        "timeZoneIds": ["Europe/Berlin", "Europe/Busingen"]
    },
    {
        "name": "Ghana",
        "dialCode": "+233",
        "isoCountryCode": "GH",
        "timeZoneIds": ["Africa/Accra"]
    },
    {
        "name": "Gibraltar",
        "dialCode": "+350",
        "isoCountryCode": "GI",
        "timeZoneIds": ["Europe/Gibraltar"]
    },
    {
        "name": "Greece",
        "dialCode": "+30",
        "isoCountryCode": "GR",
        "timeZoneIds": ["Europe/Athens"]
    },
    {
        "name": "Greenland",
        "dialCode": "+299",
        "isoCountryCode": "GL",
        "timeZoneIds": ["America/Danmarkshavn", "America/Godthab", "America/Scoresbysund", "America/Thule"]
    },
    {
        "name": "Grenada",
        "dialCode": "+1473",
        "isoCountryCode": "GD",
        "timeZoneIds": ["America/Grenada"]
    },
    {
        "name": "Guadeloupe",
        "dialCode": "+590",
        "isoCountryCode": "GP",
        "timeZoneIds": ["America/Guadeloupe"]
    },
    {
        "name": "Guam",
        "dialCode": "+1671",
        "isoCountryCode": "GU",
        "timeZoneIds": ["Pacific/Guam"]
    },
    {
        "name": "Guatemala",
        "dialCode": "+502",
        "isoCountryCode": "GT",
        "timeZoneIds": ["America/Guatemala"]
    },
    {
        "name": "Guinea",
        "dialCode": "+224",
        "isoCountryCode": "GN",
        "timeZoneIds": ["Africa/Conakry"]
    },
    {
        "name": "Guinea-Bissau",
        "dialCode": "+245",
        "isoCountryCode": "GW",
        "timeZoneIds": ["Africa/Bissau"]
    },
    {
        "name": "Guyana",
        "dialCode": "+592",
        "isoCountryCode": "GY",
        "timeZoneIds": ["America/Guyana"]
    },
    {
        "name": "Haiti",
        "dialCode": "+509",
        "isoCountryCode": "HT",
        "timeZoneIds": ["America/Port-au-Prince"]
    },
    {
        "name": "Honduras",
        "dialCode": "+504",
        "isoCountryCode": "HN",
        "timeZoneIds": ["America/Tegucigalpa"]
    },
    {
        "name": "Hungary",
        "dialCode": "+36",
        "isoCountryCode": "HU",
        "timeZoneIds": ["Europe/Budapest"]
    },
    {
        "name": "Iceland",
        "dialCode": "+354",
        "isoCountryCode": "IS",
        "timeZoneIds": ["Atlantic/Reykjavik"]
    },
    {
        "name": "India",
        "dialCode": "+91",
        "isoCountryCode": "IN",
        "timeZoneIds": ["Asia/Kolkata"]
    },
    {
        "name": "Indonesia",
        "dialCode": "+62",
        "isoCountryCode": "ID",
        "timeZoneIds": ["Asia/Jakarta", "Asia/Jayapura", "Asia/Makassar", "Asia/Pontianak"]
    },
    {
        "name": "Iraq",
        "dialCode": "+964",
        "isoCountryCode": "IQ",
        "timeZoneIds": ["Asia/Baghdad"]
    },
    {
        "name": "Ireland",
        "dialCode": "+353",
        "isoCountryCode": "IE",
        "timeZoneIds": ["Europe/Dublin"]
    },
    {
        "name": "Italy",
        "dialCode": "+39",
        "isoCountryCode": "IT",
        "timeZoneIds": ["Europe/Rome"]
    },
    {
        "name": "Jamaica",
        "dialCode": "+1876",
        "isoCountryCode": "JM",
        "timeZoneIds": ["America/Jamaica"]
    },
    {
        "name": "Japan",
        "dialCode": "+81",
        "isoCountryCode": "JP",
        "timeZoneIds": ["Asia/Tokyo"]
    },
    {
        "name": "Jordan",
        "dialCode": "+962",
        "isoCountryCode": "JO",
        "timeZoneIds": ["Asia/Amman"]
    },
    {
        "name": "Kazakhstan",
        "dialCode": "+7 7",
        "isoCountryCode": "KZ",
        "timeZoneIds": ["Asia/Almaty", "Asia/Aqtau", "Asia/Aqtobe", "Asia/Atyrau", "Asia/Oral", "Asia/Qostanay", "Asia/Qyzylorda"]
    },
    {
        "name": "Kenya",
        "dialCode": "+254",
        "isoCountryCode": "KE",
        "timeZoneIds": ["Africa/Nairobi"]
    },
    {
        "name": "Kiribati",
        "dialCode": "+686",
        "isoCountryCode": "KI",
        "timeZoneIds": ["Pacific/Enderbury", "Pacific/Kiritimati", "Pacific/Tarawa"]
    },
    {
        "name": "Kuwait",
        "dialCode": "+965",
        "isoCountryCode": "KW",
        "timeZoneIds": ["Asia/Kuwait"]
    },
    {
        "name": "Kyrgyzstan",
        "dialCode": "+996",
        "isoCountryCode": "KG",
        "timeZoneIds": ["Asia/Bishkek"]
    },
    {
        "name": "Latvia",
        "dialCode": "+371",
        "isoCountryCode": "LV",
        "timeZoneIds": ["Europe/Riga"]
    },
    {
        "name": "Lebanon",
        "dialCode": "+961",
        "isoCountryCode": "LB",
        "timeZoneIds": ["Asia/Beirut"]
    },
    {
        "name": "Lesotho",
        "dialCode": "+266",
        "isoCountryCode": "LS",
        "timeZoneIds": ["Africa/Maseru"]
    },
    {
        "name": "Liberia",
        "dialCode": "+231",
        "isoCountryCode": "LR",
        "timeZoneIds": ["Africa/Monrovia"]
    },
    {
        "name": "Liechtenstein",
        "dialCode": "+423",
        "isoCountryCode": "LI",
        "timeZoneIds": ["Europe/Vaduz"]
    },
    {
        "name": "Lithuania",
        "dialCode": "+370",
        "isoCountryCode": "LT",
        "timeZoneIds": ["Europe/Vilnius"]
    },
    {
        "name": "Luxembourg",
        "dialCode": "+352",
        "isoCountryCode": "LU",
        "timeZoneIds": ["Europe/Luxembourg"]
    },
    {
        "name": "Madagascar",
        "dialCode": "+261",
        "isoCountryCode": "MG",
        "timeZoneIds": ["Indian/Antananarivo"]
    },
    {
        "name": "Malawi",
        "dialCode": "+265",
        "isoCountryCode": "MW",
        "timeZoneIds": ["Africa/Blantyre"]
    },
    {
        "name": "Malaysia",
        "dialCode": "+60",
        "isoCountryCode": "MY",
        "timeZoneIds": ["Asia/Kuala_Lumpur", "Asia/Kuching"]
    },
    {
        "name": "Maldives",
        "dialCode": "+960",
        "isoCountryCode": "MV",
        "timeZoneIds": ["Indian/Maldives"]
    },
    {
        "name": "Mali",
        "dialCode": "+223",
        "isoCountryCode": "ML",
        "timeZoneIds": ["Africa/Bamako"]
    },
    {
        "name": "Malta",
        "dialCode": "+356",
        "isoCountryCode": "MT",
        "timeZoneIds": ["Europe/Malta"]
    },
    {
        "name": "Marshall Islands",
        "dialCode": "+692",
        "isoCountryCode": "MH",
        "timeZoneIds": ["Pacific/Kwajalein", "Pacific/Majuro"]
    },
    {
        "name": "Martinique",
        "dialCode": "+596",
        "isoCountryCode": "MQ",
        "timeZoneIds": ["America/Martinique"]
    },
    {
        "name": "Mauritania",
        "dialCode": "+222",
        "isoCountryCode": "MR",
        "timeZoneIds": ["Africa/Nouakchott"]
    },
    {
        "name": "Mauritius",
        "dialCode": "+230",
        "isoCountryCode": "MU",
        "timeZoneIds": ["Indian/Mauritius"]
    },
    {
        "name": "Mayotte",
        "dialCode": "+262",
        "isoCountryCode": "YT",
        "timeZoneIds": ["Indian/Mayotte"]
    },
    {
        "name": "Mexico",
        "dialCode": "+52",
        "isoCountryCode": "MX",
        "timeZoneIds": ["America/Bahia_Banderas", "America/Cancun", "America/Chihuahua", "America/Hermosillo", "America/Matamoros", "America/Mazatlan", "America/Merida", "America/Mexico_City", "America/Monterrey", "America/Ojinaga", "America/Tijuana"]
    },
    {
        "name": "Monaco",
        "dialCode": "+377",
        "isoCountryCode": "MC",
        "timeZoneIds": ["Europe/Monaco"]
    },
    {
        "name": "Mongolia",
        "dialCode": "+976",
        "isoCountryCode": "MN",
        "timeZoneIds": ["Asia/Choibalsan", "Asia/Hovd", "Asia/Ulaanbaatar"]
    },
    {
        "name": "Montenegro",
        "dialCode": "+382",
        "isoCountryCode": "ME",
        "timeZoneIds": ["Europe/Podgorica"]
    },
    {
        "name": "Montserrat",
        "dialCode": "+1664",
        "isoCountryCode": "MS",
        "timeZoneIds": ["America/Montserrat"]
    },
    {
        "name": "Morocco",
        "dialCode": "+212",
        "isoCountryCode": "MA",
        "timeZoneIds": ["Africa/Casablanca"]
    },
    {
        "name": "Myanmar",
        "dialCode": "+95",
        "isoCountryCode": "MM",
        "timeZoneIds": ["Asia/Yangon"]
    },
    {
        "name": "Namibia",
        "dialCode": "+264",
        "isoCountryCode": "NA",
        "timeZoneIds": ["Africa/Windhoek"]
    },
    {
        "name": "Nauru",
        "dialCode": "+674",
        "isoCountryCode": "NR",
        "timeZoneIds": ["Pacific/Nauru"]
    },
    {
        "name": "Nepal",
        "dialCode": "+977",
        "isoCountryCode": "NP",
        "timeZoneIds": ["Asia/Kathmandu"]
    },
    {
        "name": "Netherlands",
        "dialCode": "+31",
        "isoCountryCode": "NL",
        "timeZoneIds": ["Europe/Amsterdam"]
    },
    {
        "name": "Netherlands Antilles",
        "dialCode": "+599",
        "isoCountryCode": "AN"
    },
    {
        "name": "New Caledonia",
        "dialCode": "+687",
        "isoCountryCode": "NC",
        "timeZoneIds": ["Pacific/Noumea"]
    },
    {
        "name": "New Zealand",
        "dialCode": "+64",
        "isoCountryCode": "NZ",
        "timeZoneIds": ["Pacific/Auckland", "Pacific/Chatham"]
    },
    {
        "name": "Nicaragua",
        "dialCode": "+505",
        "isoCountryCode": "NI",
        "timeZoneIds": ["America/Managua"]
    },
    {
        "name": "Niger",
        "dialCode": "+227",
        "isoCountryCode": "NE",
        "timeZoneIds": ["Africa/Niamey"]
    },
    {
        "name": "Nigeria",
        "dialCode": "+234",
        "isoCountryCode": "NG",
        "timeZoneIds": ["Africa/Lagos"]
    },
    {
        "name": "Niue",
        "dialCode": "+683",
        "isoCountryCode": "NU",
        "timeZoneIds": ["Pacific/Niue"]
    },
    {
        "name": "Norfolk Island",
        "dialCode": "+672",
        "isoCountryCode": "NF",
        "timeZoneIds": ["Pacific/Norfolk"]
    },
    {
        "name": "Northern Mariana Islands",
        "dialCode": "+1670",
        "isoCountryCode": "MP",
        "timeZoneIds": ["Pacific/Saipan"]
    },
    {
        "name": "Norway",
        "dialCode": "+47",
        "isoCountryCode": "NO",
        "timeZoneIds": ["Europe/Oslo"]
    },
    {
        "name": "Oman",
        "dialCode": "+968",
        "isoCountryCode": "OM",
        "timeZoneIds": ["Asia/Muscat"]
    },
    {
        "name": "Pakistan",
        "dialCode": "+92",
        "isoCountryCode": "PK",
        "timeZoneIds": ["Asia/Karachi"]
    },
    {
        "name": "Palau",
        "dialCode": "+680",
        "isoCountryCode": "PW",
        "timeZoneIds": ["Pacific/Palau"]
    },
    {
        "name": "Panama",
        "dialCode": "+507",
        "isoCountryCode": "PA",
        "timeZoneIds": ["America/Panama"]
    },
    {
        "name": "Papua New Guinea",
        "dialCode": "+675",
        "isoCountryCode": "PG",
        "timeZoneIds": ["Pacific/Bougainville", "Pacific/Port_Moresby"]
    },
    {
        "name": "Paraguay",
        "dialCode": "+595",
        "isoCountryCode": "PY",
        "timeZoneIds": ["America/Asuncion"]
    },
    {
        "name": "Peru",
        "dialCode": "+51",
        "isoCountryCode": "PE",
        "timeZoneIds": ["America/Lima"]
    },
    {
        "name": "Philippines",
        "dialCode": "+63",
        "isoCountryCode": "PH",
        "timeZoneIds": ["Asia/Manila"]
    },
    {
        "name": "Poland",
        "dialCode": "+48",
        "isoCountryCode": "PL",
        "timeZoneIds": ["Europe/Warsaw"]
    },
    {
        "name": "Portugal",
        "dialCode": "+351",
        "isoCountryCode": "PT",
        "timeZoneIds": ["Atlantic/Azores", "Atlantic/Madeira", "Europe/Lisbon"]
    },
    {
        "name": "Puerto Rico",
        "dialCode": "+1939",
        "isoCountryCode": "PR",
        "timeZoneIds": ["America/Puerto_Rico"]
    },
    {
        "name": "Qatar",
        "dialCode": "+974",
        "isoCountryCode": "QA",
        "timeZoneIds": ["Asia/Qatar"]
    },
    {
        "name": "Romania",
        "dialCode": "+40",
        "isoCountryCode": "RO",
        "timeZoneIds": ["Europe/Bucharest"]
    },
    {
        "name": "Rwanda",
        "dialCode": "+250",
        "isoCountryCode": "RW",
        "timeZoneIds": ["Africa/Kigali"]
    },
    {
        "name": "Samoa",
        "dialCode": "+685",
        "isoCountryCode": "WS",
        "timeZoneIds": ["Pacific/Apia"]
    },
    {
        "name": "San Marino",
        "dialCode": "+378",
        "isoCountryCode": "SM",
        "timeZoneIds": ["Europe/San_Marino"]
    },
    {
        "name": "Saudi Arabia",
        "dialCode": "+966",
        "isoCountryCode": "SA",
        "timeZoneIds": ["Asia/Riyadh"]
    },
    {
        "name": "Senegal",
        "dialCode": "+221",
        "isoCountryCode": "SN",
        "timeZoneIds": ["Africa/Dakar"]
    },
    {
        "name": "Serbia",
        "dialCode": "+381",
        "isoCountryCode": "RS",
        "timeZoneIds": ["Europe/Belgrade"]
    },
    {
        "name": "Seychelles",
        "dialCode": "+248",
        "isoCountryCode": "SC",
        "timeZoneIds": ["Indian/Mahe"]
    },
    {
        "name": "Sierra Leone",
        "dialCode": "+232",
        "isoCountryCode": "SL",
        "timeZoneIds": ["Africa/Freetown"]
    },
    {
        "name": "Singapore",
        "dialCode": "+65",
        "isoCountryCode": "SG",
        "timeZoneIds": ["Asia/Singapore"]
    },
    {
        "name": "Slovakia",
        "dialCode": "+421",
        "isoCountryCode": "SK",
        "timeZoneIds": ["Europe/Bratislava"]
    },
    {
        "name": "Slovenia",
        "dialCode": "+386",
        "isoCountryCode": "SI",
        "timeZoneIds": ["Europe/Ljubljana"]
    },
    {
        "name": "Solomon Islands",
        "dialCode": "+677",
        "isoCountryCode": "SB",
        "timeZoneIds": ["Pacific/Guadalcanal"]
    },
    {
        "name": "South Africa",
        "dialCode": "+27",
        "isoCountryCode": "ZA",
        "timeZoneIds": ["Africa/Johannesburg"]
    },
    {
        "name": "South Georgia and the South Sandwich Islands",
        "dialCode": "+500",
        "isoCountryCode": "GS",
        "timeZoneIds": ["Atlantic/South_Georgia"]
    },
    {
        "name": "Spain",
        "dialCode": "+34",
        "isoCountryCode": "ES",
        "timeZoneIds": ["Africa/Ceuta", "Atlantic/Canary", "Europe/Madrid"]
    },
    {
        "name": "Sri Lanka",
        "dialCode": "+94",
        "isoCountryCode": "LK",
        "timeZoneIds": ["Asia/Colombo"]
    },
    {
        "name": "Sudan",
        "dialCode": "+249",
        "isoCountryCode": "SD",
        "timeZoneIds": ["Africa/Khartoum"]
    },
    {
        "name": "Suriname",
        "dialCode": "+597",
        "isoCountryCode": "SR",
        "timeZoneIds": ["America/Paramaribo"]
    },
    {
        "name": "Swaziland",
        "dialCode": "+268",
        "isoCountryCode": "SZ",
        "timeZoneIds": ["Africa/Mbabane"]
    },
    {
        "name": "Sweden",
        "dialCode": "+46",
        "isoCountryCode": "SE",
        "timeZoneIds": ["Europe/Stockholm"]
    },
    {
        "name": "Switzerland",
        "dialCode": "+41",
        "isoCountryCode": "CH",
        "timeZoneIds": ["Europe/Zurich"]
    },
    {
        "name": "Tajikistan",
        "dialCode": "+992",
        "isoCountryCode": "TJ",
        "timeZoneIds": ["Asia/Dushanbe"]
    },
    {
        "name": "Thailand",
        "dialCode": "+66",
        "isoCountryCode": "TH",
        "timeZoneIds": ["Asia/Bangkok"]
    },
    {
        "name": "Togo",
        "dialCode": "+228",
        "isoCountryCode": "TG",
        "timeZoneIds": ["Africa/Lome"]
    },
    {
        "name": "Tokelau",
        "dialCode": "+690",
        "isoCountryCode": "TK",
        "timeZoneIds": ["Pacific/Fakaofo"]
    },
    {
        "name": "Tonga",
        "dialCode": "+676",
        "isoCountryCode": "TO",
        "timeZoneIds": ["Pacific/Tongatapu"]
    },
    {
        "name": "Trinidad and Tobago",
        "dialCode": "+1868",
        "isoCountryCode": "TT",
        "timeZoneIds": ["America/Port_of_Spain"]
    },
    {
        "name": "Tunisia",
        "dialCode": "+216",
        "isoCountryCode": "TN",
        "timeZoneIds": ["Africa/Tunis"]
    },
    {
        "name": "Turkey",
        "dialCode": "+90",
        "isoCountryCode": "TR",
        "timeZoneIds": ["Europe/Istanbul"]
    },
    {
        "name": "Turkmenistan",
        "dialCode": "+993",
        "isoCountryCode": "TM",
        "timeZoneIds": ["Asia/Ashgabat"]
    },
    {
        "name": "Turks and Caicos Islands",
        "dialCode": "+1649",
        "isoCountryCode": "TC",
        "timeZoneIds": ["America/Grand_Turk"]
    },
    {
        "name": "Tuvalu",
        "dialCode": "+688",
        "isoCountryCode": "TV",
        "timeZoneIds": ["Pacific/Funafuti"]
    },
    {
        "name": "Uganda",
        "dialCode": "+256",
        "isoCountryCode": "UG",
        "timeZoneIds": ["Africa/Kampala"]
    },
    {
        "name": "Ukraine",
        "dialCode": "+380",
        "isoCountryCode": "UA",
        "timeZoneIds": ["Europe/Kiev", "Europe/Simferopol", "Europe/Uzhgorod", "Europe/Zaporozhye"]
    },
    {
        "name": "United Arab Emirates",
        "dialCode": "+971",
        "isoCountryCode": "AE",
        "timeZoneIds": ["Asia/Dubai"]
    },
    {
        "name": "United Kingdom",
        "dialCode": "+44",
        "isoCountryCode": "GB",
        "timeZoneIds": ["Europe/London"]
    },
    {
        "name": "United States",
        "dialCode": "+1",
        "isoCountryCode": "US",
        "timeZoneIds": [
            "America/Adak",
            "America/Anchorage",
            "America/Boise",
            "America/Chicago",
            "America/Denver",
            "America/Detroit",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Juneau",
            "America/Kentucky/Louisville",
            "America/Kentucky/Monticello",
            "America/Los_Angeles",
            "America/Menominee",
            "America/Metlakatla",
            "America/New_York",
            "America/Nome",
            "America/North_Dakota/Beulah",
            "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem",
            "America/Phoenix",
            "America/Sitka",
            "America/Yakutat",
            "Pacific/Honolulu"
        ]
    },
    {
        "name": "Uruguay",
        "dialCode": "+598",
        "isoCountryCode": "UY",
        "timeZoneIds": ["America/Montevideo"]
    },
    {
        "name": "Uzbekistan",
        "dialCode": "+998",
        "isoCountryCode": "UZ",
        "timeZoneIds": ["Asia/Samarkand", "Asia/Tashkent"]
    },
    {
        "name": "Vanuatu",
        "dialCode": "+678",
        "isoCountryCode": "VU",
        "timeZoneIds": ["Pacific/Efate"]
    },
    {
        "name": "Wallis and Futuna",
        "dialCode": "+681",
        "isoCountryCode": "WF",
        "timeZoneIds": ["Pacific/Wallis"]
    },
    {
        "name": "Yemen",
        "dialCode": "+967",
        "isoCountryCode": "YE",
        "timeZoneIds": ["Asia/Aden"]
    },
    {
        "name": "Zambia",
        "dialCode": "+260",
        "isoCountryCode": "ZM",
        "timeZoneIds": ["Africa/Lusaka"]
    },
    {
        "name": "Zimbabwe",
        "dialCode": "+263",
        "isoCountryCode": "ZW",
        "timeZoneIds": ["Africa/Harare"]
    },
    {
        "name": "Bolivia, Plurinational State of",
        "dialCode": "+591",
        "isoCountryCode": "BO",
        "timeZoneIds": ["America/La_Paz"]
    },
    {
        "name": "Brunei Darussalam",
        "dialCode": "+673",
        "isoCountryCode": "BN",
        "timeZoneIds": ["Asia/Brunei"]
    },
    {
        "name": "Cocos (Keeling) Islands",
        "dialCode": "+61",
        "isoCountryCode": "CC",
        "timeZoneIds": ["Indian/Cocos"]
    },
    {
        "name": "Congo, The Democratic Republic of the",
        "dialCode": "+243",
        "isoCountryCode": "CD",
        "timeZoneIds": ["Africa/Kinshasa"]
    },
    {
        "name": "Cote d'Ivoire",
        "dialCode": "+225",
        "isoCountryCode": "CI",
        "timeZoneIds": ["Africa/Abidjan"]
    },
    {
        "name": "Falkland Islands (Malvinas)",
        "dialCode": "+500",
        "isoCountryCode": "FK",
        "timeZoneIds": ["Atlantic/Stanley"]
    },
    {
        "name": "Guernsey",
        "dialCode": "+44",
        "isoCountryCode": "GG",
        "timeZoneIds": ["Europe/Guernsey"]
    },
    {
        "name": "Holy See (Vatican City State)",
        "dialCode": "+379",
        "isoCountryCode": "VA",
        "timeZoneIds": ["Europe/Vatican"]
    },
    {
        "name": "Hong Kong",
        "dialCode": "+852",
        "isoCountryCode": "HK",
        "timeZoneIds": ["Asia/Hong_Kong"]
    },
    {
        "name": "Iran, Islamic Republic of",
        "dialCode": "+98",
        "isoCountryCode": "IR",
        "timeZoneIds": ["Asia/Tehran"]
    },
    {
        "name": "Isle of Man",
        "dialCode": "+44",
        "isoCountryCode": "IM",
        "timeZoneIds": ["Europe/Isle_of_Man"]
    },
    {
        "name": "Jersey",
        "dialCode": "+44",
        "isoCountryCode": "JE",
        "timeZoneIds": ["Europe/Jersey"]
    },
    {
        "name": "Korea, Democratic People's Republic of",
        "dialCode": "+850",
        "isoCountryCode": "KP",
        "timeZoneIds": ["Asia/Pyongyang"]
    },
    {
        "name": "Korea, Republic of",
        "dialCode": "+82",
        "isoCountryCode": "KR",
        "timeZoneIds": ["Asia/Seoul"]
    },
    {
        "name": "Lao People's Democratic Republic",
        "dialCode": "+856",
        "isoCountryCode": "LA",
        "timeZoneIds": ["Asia/Vientiane"]
    },
    {
        "name": "Libyan Arab Jamahiriya",
        "dialCode": "+218",
        "isoCountryCode": "LY",
        "timeZoneIds": ["Africa/Tripoli"]
    },
    {
        "name": "Macao",
        "dialCode": "+853",
        "isoCountryCode": "MO",
        "timeZoneIds": ["Asia/Macau"]
    },
    {
        "name": "Macedonia, The Former Yugoslav Republic of",
        "dialCode": "+389",
        "isoCountryCode": "MK",
        "timeZoneIds": ["Europe/Skopje"]
    },
    {
        "name": "Micronesia, Federated States of",
        "dialCode": "+691",
        "isoCountryCode": "FM",
        "timeZoneIds": ["Pacific/Chuuk", "Pacific/Kosrae", "Pacific/Pohnpei"]
    },
    {
        "name": "Moldova, Republic of",
        "dialCode": "+373",
        "isoCountryCode": "MD",
        "timeZoneIds": ["Europe/Chisinau"]
    },
    {
        "name": "Mozambique",
        "dialCode": "+258",
        "isoCountryCode": "MZ",
        "timeZoneIds": ["Africa/Maputo"]
    },
    {
        "name": "Palestinian Territory, Occupied",
        "dialCode": "+970",
        "isoCountryCode": "PS",
        "timeZoneIds": ["Asia/Gaza", "Asia/Hebron"]
    },
    {
        "name": "Pitcairn",
        "dialCode": "+872",
        "isoCountryCode": "PN",
        "timeZoneIds": ["Pacific/Pitcairn"]
    },
    {
        "name": "Réunion",
        "dialCode": "+262",
        "isoCountryCode": "RE",
        "timeZoneIds": ["Indian/Reunion"]
    },
    {
        "name": "Russia",
        "dialCode": "+7",
        "isoCountryCode": "RU",
        "timeZoneIds": ["Asia/Anadyr", "Asia/Barnaul", "Asia/Chita", "Asia/Irkutsk", "Asia/Kamchatka", "Asia/Khandyga", "Asia/Krasnoyarsk", "Asia/Magadan", "Asia/Novokuznetsk", "Asia/Novosibirsk", "Asia/Omsk", "Asia/Sakhalin", "Asia/Srednekolymsk", "Asia/Tomsk", "Asia/Ust-Nera", "Asia/Vladivostok", "Asia/Yakutsk", "Asia/Yekaterinburg", "Europe/Astrakhan", "Europe/Kaliningrad", "Europe/Kirov", "Europe/Moscow", "Europe/Samara", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Volgograd"]
    },
    {
        "name": "Saint Barthélemy",
        "dialCode": "+590",
        "isoCountryCode": "BL",
        "timeZoneIds": ["America/St_Barthelemy"]
    },
    {
        "name": "Saint Helena, Ascension and Tristan Da Cunha",
        "dialCode": "+290",
        "isoCountryCode": "SH",
        "timeZoneIds": ["Atlantic/St_Helena"]
    },
    {
        "name": "Saint Kitts and Nevis",
        "dialCode": "+1869",
        "isoCountryCode": "KN",
        "timeZoneIds": ["America/St_Kitts"]
    },
    {
        "name": "Saint Lucia",
        "dialCode": "+1758",
        "isoCountryCode": "LC",
        "timeZoneIds": ["America/St_Lucia"]
    },
    {
        "name": "Saint Martin",
        "dialCode": "+590",
        "isoCountryCode": "MF",
        "timeZoneIds": ["America/Marigot"]
    },
    {
        "name": "Saint Pierre and Miquelon",
        "dialCode": "+508",
        "isoCountryCode": "PM",
        "timeZoneIds": ["America/Miquelon"]
    },
    {
        "name": "Saint Vincent and the Grenadines",
        "dialCode": "+1784",
        "isoCountryCode": "VC",
        "timeZoneIds": ["America/St_Vincent"]
    },
    {
        "name": "Sao Tome and Principe",
        "dialCode": "+239",
        "isoCountryCode": "ST",
        "timeZoneIds": ["Africa/Sao_Tome"]
    },
    {
        "name": "Somalia",
        "dialCode": "+252",
        "isoCountryCode": "SO",
        "timeZoneIds": ["Africa/Mogadishu"]
    },
    {
        "name": "Svalbard and Jan Mayen",
        "dialCode": "+47",
        "isoCountryCode": "SJ",
        "timeZoneIds": ["Arctic/Longyearbyen"]
    },
    {
        "name": "Syrian Arab Republic",
        "dialCode": "+963",
        "isoCountryCode": "SY",
        "timeZoneIds": ["Asia/Damascus"]
    },
    {
        "name": "Taiwan, Province of China",
        "dialCode": "+886",
        "isoCountryCode": "TW",
        "timeZoneIds": ["Asia/Taipei"]
    },
    {
        "name": "Tanzania, United Republic of",
        "dialCode": "+255",
        "isoCountryCode": "TZ",
        "timeZoneIds": ["Africa/Dar_es_Salaam"]
    },
    {
        "name": "Timor-Leste",
        "dialCode": "+670",
        "isoCountryCode": "TL",
        "timeZoneIds": ["Asia/Dili"]
    },
    {
        "name": "Venezuela, Bolivarian Republic of",
        "dialCode": "+58",
        "isoCountryCode": "VE",
        "timeZoneIds": ["America/Caracas"]
    },
    {
        "name": "Vietnam",
        "dialCode": "+84",
        "isoCountryCode": "VN",
        "timeZoneIds": ["Asia/Ho_Chi_Minh"]
    },
    {
        "name": "Virgin Islands, British",
        "dialCode": "+1284",
        "isoCountryCode": "VG",
        "timeZoneIds": ["America/Tortola"]
    },
    {
        "name": "Virgin Islands, U.S.",
        "dialCode": "+1340",
        "isoCountryCode": "VI",
        "timeZoneIds": ["America/St_Thomas"]
    }
]
"""
        /**
         * Values for boxBackgroundMode. assignBoxBackgroundByModel, calculateBoxBackgroundColor
         * and canDrawOutlineStroke branch on them.
         */
        private const val BOX_BACKGROUND_NONE = 0
        private const val BOX_BACKGROUND_FILLED = 1
        private const val BOX_BACKGROUND_OUTLINE = 2
        /**
         * Parsed from COUNTRIES_JSON once on first use and shared by every PhoneForm. A non-array
         * top value gives an empty list.
         */
        private val allCountries: Array<Country> by lazy {
            // Parses the whole JSON once. If the text is malformed or an object lacks a required
            // key, the exception comes out of the first read of allCountries, which is inside a
            // PhoneForm constructor through deviceCountry. Because a Kotlin lazy that throws stays
            // uninitialised, the next read tries the parse again.
            val result = COUNTRIES_JSON.let {
                (JSONTokener(it).nextValue() as? JSONArray)?.let { jsonArray ->
                    run {
                        // Sized to the JSON array so each slot i lines up with element i. Elements
                        // that are not objects leave their slot null.
                        val countries = arrayOfNulls<Country>(jsonArray.length())
                        for (i in 0..<jsonArray.length()) {
                            // opt gives the raw element. The as? JSONObject cast turns strings,
                            // numbers and JSONObject.NULL into null, so no Country is built for
                            // them.
                            jsonArray.opt(i)?.let {
                                val country = (it as? JSONObject)?.let { dictionary ->
                                    run {
                                        Country(dictionary)
                                    }
                                }
                                countries[i] = country
                            }
                        }
                        // Drops the null slots, so the resulting array, and with it the selector
                        // rows, keeps the JSON order of the valid entries.
                        countries.filterNotNull().toTypedArray()
                    }
                }
            }
            // A top-level value that is not an array yields an empty list. In that case
            // deviceCountry and countryFromPhoneNumber return null and the selector shows no rows.
            result ?: emptyArray()
        }
    }
}
