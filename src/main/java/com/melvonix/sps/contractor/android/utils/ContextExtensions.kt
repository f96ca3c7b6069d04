package com.melvonix.sps.contractor.android.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.provider.Telephony
import android.text.TextUtils
import android.util.TypedValue
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

/**
 * Converts density-independent pixel value to actual pixel value.
 *
 * @param dp Value to be converted.
 * @return Value in pixels.
 */
fun Context.convertDpToPixels(dp: Int): Int {
    // Scales by screen density, so 16 dp at density 2.0 gives 32 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).roundToInt()
}

/**
 * Converts pixel value to actual density-independent pixel value.
 *
 * @param pixels Value to be converted.
 * @return Value in dp.
 */
fun Context.convertPixelsToDp(pixels: Int): Int {
    return (pixels / resources.displayMetrics.density).roundToInt()
}

/**
 * Initialise intent to begin a navigation session.
 *
 * @param address Address to navigate into.
 * @return Prepared intent to start the navigation session.
 */
fun Context.navigationIntent(address: String): Intent {
    // "0,0" with a q parameter asks the map app to search for the address rather than go to a
    // coordinate.
    val uri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
    return Intent(
        Intent.ACTION_VIEW,
        uri
    )
}

/**
 * Initialise intent to share content.
 *
 * @param contentMessage String with the content to be shared.
 * @param providerType Type of intent provider
 * @return Sharing intent.
 */
fun Context.sharingIntent(contentMessage: String, providerType: String?): Intent {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, contentMessage)
        // The MIME type is set only when one is given. Null leaves it unset.
        providerType?.let { type = it }
    }
    // A chooser makes the user pick the target app each time.
    return Intent.createChooser(shareIntent, "Share with")
}

/**
 * Initialise intent to add an event to default Calendar app.
 *
 * @TODO: For venue and description, can trim down newlines and special characters.
 *
 * @param eventTitle Title of event.
 * @param eventStartTime Date time starting the event.
 * @param eventEndTime (Optional) Date time at which event ends.
 * @param venue (Optional) Address or venue for the event.
 * @param eventDescription (Optional) Description or information for the event.
 * @return Prepared calendar insertion intent.
 */
fun Context.calendarIntent(eventTitle: String, eventStartTime: Date, eventEndTime: Date? = null, venue: String? = null, eventDescription: String? = null): Intent {
    return Intent(Intent.ACTION_INSERT).apply {
        data = CalendarContract.Events.CONTENT_URI
        type = "vnd.android.cursor.item/event"
        putExtra(CalendarContract.Events.TITLE, eventTitle)
        venue?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        eventDescription?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }

        // Set start Date
        val dateCalendar = Calendar.getInstance().apply {
            time = eventStartTime
        }
        // Times are sent as epoch milliseconds. The end time is added only when given.
        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateCalendar.timeInMillis)

        eventEndTime?.let { date ->
            val endDateCalendar = Calendar.getInstance().apply {
                time = date
            }
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateCalendar.timeInMillis)
        }
    }
}

/**
 * Returns intent to bring up app details settings.
 */
fun Context.settingsIntent(): Intent {
    val packageUri = Uri.fromParts("package", packageName, null)
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
}

/**
 * Returns intent to compose an e-mail to the given recipient, with optional subject and body.
 */
fun Context.emailIntent(recipient: String, subject: String, body: String): Intent? {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    // ACTION_SENDTO with "mailto:" limits handlers to e-mail apps. The recipient travels in
    // EXTRA_EMAIL as an array.
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))

    // An empty subject or body is left out instead of being sent as an empty extra.
    if (!TextUtils.isEmpty(subject)) {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }

    if (!TextUtils.isEmpty(body)) {
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
    }

    return emailIntent
}

/**
 * Returns intent that can launch built-in phone app with the given phone number.
 *
 * @return Intent for dialling the given phone number.
 */
fun Context.dialIntent(phoneNumber: String): Intent? {
    return Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:$phoneNumber")
        // This return leaves the whole function, not just apply. It yields null when no app can
        // dial, so callers can check before starting the activity.
        resolveActivity(packageManager) ?: return null
    }
}

/**
 * Returns intent to send the given text through the default SMS app.
 */
fun Context.smsIntent(stringPayload: String): Intent {
    val shareIntent: Intent
    // On API 19 and up the intent is aimed at the default SMS app by package. Older versions rely
    // on the MMS-SMS MIME type and the "sms_body" extra.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        val packageName = Telephony.Sms.getDefaultSmsPackage(this)
        shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,stringPayload)
        // packageName is null when there is no default SMS app like when using an emulator
        if (packageName != null) {
            shareIntent.setPackage(packageName)
        }
    } else {
        shareIntent = Intent(Intent.ACTION_VIEW)
        shareIntent.type = "vnd.android-dir/mms-sms"
        shareIntent.putExtra("sms_body", stringPayload)
    }
    return shareIntent
}

/**
 * Returns a chooser intent to share the given file.
 */
fun Context.fileSharingIntent(fileUri: Uri, sharingSheetTitleText: String): Intent {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    // The receiving app gets temporary read access to the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // temp permission for receiving app to read this file
    intent.data = fileUri
    // The MIME type comes from the content resolver and may be null for unknown URIs.
    intent.type = contentResolver.getType(fileUri)
    return Intent.createChooser(intent.putExtra(Intent.EXTRA_STREAM, fileUri), sharingSheetTitleText)
}

/**
 * Returns intent to open the given url, or null if no app can handle it.
 */
fun Context.thirdPartySharingIntent(url: String, sharingSheetTitleText: String): Intent? {
    try {
        val uri = Uri.parse(url)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = uri
        }
        // MATCH_DEFAULT_ONLY counts only activities that startActivity would actually reach.
        val info = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        when {
            info.size > 1 -> {
                // Multiple apps can handle it, show a chooser
                return Intent.createChooser(intent, sharingSheetTitleText)
            }
            info.size == 1 -> {
                // Only one app can handle it, start this
                return intent
            }
            else -> return null
        }
    } catch (e: RuntimeException) {
        e.printStackTrace()
    }

    return null
}
