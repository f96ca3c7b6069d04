/*
 * Provides a form field that shows a date as text and fills it from a modal DatePickerDialog
 * instead of typing. The shared calendar holds the chosen date. configure seeds it from the model
 * or defaultDate, the dialog callback overwrites it, and model() reads it back only while the text
 * field is non-blank. Tapping or focusing the field opens the dialog, limited by minDate and
 * maxDate. A pick clears any error set by displayErrors and notifies listener.
 */
package com.melvonix.sps.contractor.android.view.form

import android.app.DatePickerDialog
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.DatePicker
import android.widget.FrameLayout
import com.melvonix.sps.contractor.android.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DatePickerForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    FormProtocol<Date?> {
    /**
     * Created on first use, so until configure or a pick sets it, it holds the creation time,
     * which becomes the dialog's starting day.
     */
    private val calendar: Calendar by lazy {
        Calendar.getInstance(Locale.getDefault())
    }
    /**
     * This is a SimpleDateFormat pattern: day number, abbreviated month name, then four-digit
     * year; changing it only affects text written afterwards.
     */
    var dateFormat = "d MMM yyyy"
    var minDate: Date? = null
    var maxDate: Date? = null
    var defaultDate: Date? = null
    var listener: DateSelectListener? = null

    init {
        // It reuses the string form layout, so the hint is read from the StringForm styleable.
        inflate(context, R.layout.form_string, this)

        context.theme.obtainStyledAttributes(attrs, R.styleable.StringForm, 0, 0).apply {
            try {
                // Hint attribute of the StringForm styleable
                val hint = getString(R.styleable.StringForm_hint)

                findViewById<TextInputLayout>(R.id.textInputLayout)?.apply {
                    this.hint = hint
                }
            } finally {
                // The TypedArray is recycled even if reading the hint throws.
                recycle()
            }
        }

        findViewById<TextInputEditText>(R.id.editText).apply {
            setOnClickListener {
                showDatePickerDialog()
            }
        }

        findViewById<TextInputEditText>(R.id.editText).apply {
            // The dialog also opens when the field gains focus, not only on click.
            onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    showDatePickerDialog()
                }
            }
        }

        // On API 21 and above the soft keyboard is kept from appearing on focus, since the dialog
        // supplies the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<TextInputEditText>(R.id.editText)?.apply {
                showSoftInputOnFocus = false
            }
        }
    }

    override fun configure(model: Date?) {
        findViewById<TextInputLayout>(R.id.textInputLayout).apply {
            isErrorEnabled = false
            error = null
        }

        // A null model falls back to defaultDate; if both are null, the text and calendar are left
        // unchanged.
        val model = (model ?: defaultDate)
        model?.let {
            calendar.time = model
            findViewById<TextInputEditText>(R.id.editText).apply {
                setText(calendar.time.formatted(dateFormat))
            }
        }
    }

    override fun model(): Date? {
        // Blank text means no date, even though calendar still holds a value.
        val isEmpty = findViewById<TextInputEditText>(R.id.editText)
            .text.isNullOrBlank()

        return if (isEmpty) {
            null
        } else {
            calendar.time
        }
    }

    /**
     * Every value counts as valid, and errors arrive only through displayErrors.
     */
    override fun isValid(): Boolean = true

    override fun displayErrors(errors: Array<FormError<Date?>>) {
        // Only the first error's message is shown; an empty array leaves any current error in
        // place.
        val error = (errors.firstOrNull()?.error)
        error?.apply {
            findViewById<TextInputLayout>(R.id.textInputLayout).apply {
                isErrorEnabled = true
                this.error = localizedMessage
            }
        }
    }

    private fun showDatePickerDialog() {
        val dialog = DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    datePicker: DatePicker?,
                    year: Int,
                    month: Int,
                    day: Int
                ) {
                    findViewById<TextInputLayout>(R.id.textInputLayout).apply {
                        isErrorEnabled = false
                        error = null
                    }

                    // The month is 0-based as in Calendar.MONTH, and hour, minute and second keep
                    // their earlier values.
                    calendar.set(year, month, day)
                    findViewById<TextInputEditText>(R.id.editText)
                        .setText(calendar.time.formatted(dateFormat))

                    listener?.onDateSelect(this@DatePickerForm, calendar.time)
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // Back press and outside touches cannot dismiss the dialog; only its buttons close it.
        dialog.setCancelable(false)

        // Both bounds are optional and are passed to the picker as epoch milliseconds.
        maxDate?.let { date ->
            dialog.datePicker.maxDate = date.time
        }
        minDate?.let { date ->
            dialog.datePicker.minDate = date.time
        }

        dialog.show()
    }

    interface DateSelectListener {
        fun onDateSelect(pickerForm: DatePickerForm, date: Date)
    }
}

/**
 * A new SimpleDateFormat is built on each call, formatting in the default locale unless one is
 * given.
 */
internal fun Date.formatted(
    format: String,
    locale: Locale = Locale.getDefault()
): String {
    return SimpleDateFormat(format, locale).format(this)
}
