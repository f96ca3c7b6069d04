package com.melvonix.sps.contractor.android.view.form

import android.content.Context
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.utils.convertDpToPixels
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// This file shows part of the class PhoneForm: the country picker dialog, the lookup of a
// country from a typed phone number, touch and focus handling, text watching, and the
// nested Country, Rule and companion declarations.
// Members used here and declared in other parts:
//   fun setError(value: CharSequence?)
//   private fun setSelectedCountry(value: Country)
//   private fun applyBoxUnderlineAttributes()
//   private fun applyDropdownIconAttributes()
//   private fun applyHintTextColor()
class PhoneForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), FormProtocol<String>, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {
    /*
		Checks if the country selector is showing to prevent showing the country selector multiple times.
		*/
    private var isShowingCountrySelector = false
    /*
		Current selected country.
		@Default = null
		 */
    private var selectedCountry: Country? = null
        set(value) {
            field = value

            val textView = findViewById<TextView>(R.id.dropdownLabelTextView)
            textView.text = value?.dialCode
        }
    /*
		Rules list. Each rule must contain a validation and an error message.
		 */
    data class Rule(val validation: (String) -> Boolean, val errorMessage: String)
    private val rules = ArrayList<Rule>()
    /*
		Shows the first of the given errors on the form.
		 */
    override fun displayErrors(errors: Array<FormError<String>>) {
        /**
         * Only the first error is shown. An empty array leaves the current error as it is.
         */
        errors.firstOrNull()?.let { error ->
            this.error = error.error.localizedMessage
        }
    }
    /*
		Shows the country selector when the user presses the country dropdown.
		 */
    private fun showCountrySelector() {
        if (isShowingCountrySelector) {
            return
        }
        val listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, allCountries.map { it.displayName })
        // indexOf gives -1 when nothing is selected, which leaves no item checked.
        var position = PhoneForm.allCountries.indexOf(selectedCountry)
        AlertDialog.Builder(
            context
        ).apply {
            // The dialog must not close by back press or outside touch. Only the item and Cancel
            // handlers reset isShowingCountrySelector, so another close path would block the
            // selector from opening again.
            setCancelable(false)
            setTitle("${findViewById<TextView>(R.id.hintTextView).text ?: ""} Country Code")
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
        // Longest dial codes come first, so the first prefix match is the most specific. For
        // example, "+12" sorts before "+1", and a number starting "+123" picks "+12".
        val sortedCountries = allCountries.sortedByDescending { it.dialCode.length }
        val possibleCountries = sortedCountries.filter { phoneNumber.startsWith(it.dialCode) }

        // When several countries match, the device country wins only if it has the same dial code
        // as the longest match. Otherwise the longest match is returned.
        if (possibleCountries.size > 1) {
            deviceCountry()?.let {
                if (possibleCountries.firstOrNull()?.dialCode == it.dialCode) {
                    return it
                }
            }
        }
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
                val currentCountryCode = if (telephonyManager.simCountryIso != null) {
                    telephonyManager.simCountryIso?.uppercase(Locale.getDefault())
                } else {
                    telephonyManager.networkCountryIso?.uppercase(Locale.getDefault())
                }

                // Once the SIM is ready, the time zone fallback is skipped, so an unknown ISO code
                // gives null.
                return allCountries.firstOrNull { it.isoCountryCode == currentCountryCode }
            }
        }

        // Picks the first country in file order whose time zone list holds the current zone id.
        return allCountries.firstOrNull { TimeZone.getDefault().id in it.timeZoneIds }
    }
    /*
		OnTouchListener
		 */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            this.requestFocus()
            // A press left of the text field opens the country selector. Any other press moves the
            // cursor to the end of the text.
            if (event.x < findViewById<TextInputEditText>(R.id.editText).left) {
                // Show country selector.
                showCountrySelector()
            } else {
                // Set the cursor on the editText.
                val editText = findViewById<TextInputEditText>(R.id.editText)
                editText.setSelection(editText.text?.length ?: 0)
            }
            // Consuming ACTION_DOWN keeps the later events of the same gesture coming to this
            // listener.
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
        findViewById<View>(R.id.boxUnderline)?.apply {
            if (visibility == View.VISIBLE) {
                val params = this.layoutParams
                // The underline is 2dp thick while focused and 1dp otherwise. It only changes
                // while visible.
                params.height = this@PhoneForm.context.convertDpToPixels(if (hasFocus) 2 else 1)
                this.layoutParams = params
            }
        }

        applyBoxUnderlineAttributes()
        applyDropdownIconAttributes()
        applyHintTextColor()

        if (!hasFocus) {
            val text = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
            // Only the first failing rule is shown, and an empty field never gets an error when
            // focus leaves.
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

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        findViewById<TextView>(R.id.phoneNumberTextView).text = text
        // Any edit clears the current error until the next validation.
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
         * name, dialCode and isoCountryCode are required, so getString throws if one is missing.
         * timeZoneIds is optional and becomes an empty list. Entries in it that are not strings
         * are skipped.
         */
        constructor(dictionary: JSONObject) : this(
            dictionary.getString("name"),
            dictionary.getString("dialCode"),
            dictionary.getString("isoCountryCode"),
            dictionary.optJSONArray("timeZoneIds")?.let { jsonArray ->
                run {
                    ArrayList<String>().apply {
                        for (i in 0..<jsonArray.length()) {
                            jsonArray.opt(i).let { id ->
                                run {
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
        val displayName: String
            get() = "$name ($dialCode)"
    }

    companion object {
        /**
         * Loaded once on first use and shared by every PhoneForm. A missing resource or a
         * non-array top value gives an empty list.
         */
        private val allCountries: Array<Country> by lazy {
            val dictionary = PhoneForm::class.java.getResource("Countries")
            val result = dictionary?.readText()?.let {
                (JSONTokener(it).nextValue() as? JSONArray)?.let { jsonArray ->
                    run {
                        val countries = arrayOfNulls<Country>(jsonArray.length())
                        for (i in 0..<jsonArray.length()) {
                            jsonArray.opt(i)?.let {
                                val country = (it as? JSONObject)?.let { dictionary ->
                                    run {
                                        Country(dictionary)
                                    }
                                }
                                countries[i] = country
                            }
                        }
                        // Entries that are not objects are dropped, and file order is kept.
                        countries.filterNotNull().toTypedArray()
                    }
                }
            }
            result ?: emptyArray()
        }
    }
}
