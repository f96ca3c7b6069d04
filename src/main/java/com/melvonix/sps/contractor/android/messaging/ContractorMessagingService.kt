/*
 * Handles Firebase push messages and push-token changes. A message with a jobOffer entry gets a
 * notification that opens ContractorActivity with the job-offer action. Its JSON is then read to
 * schedule or cancel an expiry reminder and, for offered jobs, to send a synchronous local
 * broadcast. Any other message gets a notification that opens the activity with no action. A new
 * token is written to the shared installation and saved only when it differs from the stored one.
 */
package com.melvonix.sps.contractor.android.messaging

import android.app.PendingIntent
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.utils.Reminder
import com.melvonix.sps.contractor.android.utils.RemoteNotificationUtils
import com.melvonix.sps.domain.model.SpsJobOffer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

/*
 * ContractorMessagingService.kt
 *
 */
class ContractorMessagingService: FirebaseMessagingService() {

    // companion object
    companion object {
        /**
         * Request code for both notification pending intents; with FLAG_UPDATE_CURRENT, a later
         * notification of the same kind reuses and updates the earlier pending intent.
         */
        const val REQUEST_MESSAGE_RECEIVED = 256
    }

    // FirebaseMessagingService methods
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (remoteMessage.data["jobOffer"] != null) {
            // Shown before parsing, so the notification appears even when the payload is malformed
            // or missing fields.
            displayJobOfferNotification(remoteMessage)

            // Cannot fail here because the key was just checked; it only narrows the type.
            val payloadString = checkNotNull(remoteMessage.data["jobOffer"])
            try {
                val payload = JSONObject(payloadString)

                handleJobOfferNotificationPayload(payload)
            } catch (e: JSONException) {
                // A payload that is not JSON, or lacks id or offerStatus, changes no reminder.
            }
        }
        else {
            displayGeneralNotification(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // set the new push token only when it differs from the stored one
        val pushToken = token.takeIf { it != OMUniverse.shared().installation?.pushToken }

        // With no installation, any token differs from null, so this block still runs, but the
        // safe calls skip the assignment and the save.
        pushToken?.let {
            OMUniverse.shared().installation?.pushToken = pushToken

            OMUniverse.shared().touch(OMUniverse.shared().installation, true)
            OMUniverse.shared().installation?.save(null)
        }
    }

    // methods
    private fun displayGeneralNotification(remoteMessage: RemoteMessage) {
        // Falls back to the app name and an empty message.
        val title = remoteMessage.data["title"] ?: applicationContext.getString(R.string.app_name)
        val message = remoteMessage.data["message"] ?: ""

        val intent = Intent(applicationContext, ContractorActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(applicationContext, REQUEST_MESSAGE_RECEIVED, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        RemoteNotificationUtils.displayNotification(
            applicationContext,
            title,
            message,
            null,
            pendingIntent,
            null,
            R.drawable.ic_app_notification,
            null,
            R.color.colorAccent
        )
    }

    private fun displayJobOfferNotification(remoteMessage: RemoteMessage) {
        val title = remoteMessage.data["title"] ?: applicationContext.getString(R.string.app_name)
        val message = remoteMessage.data["message"] ?: ""
        val openJobOfferNotificationActionIntent = Intent(applicationContext, ContractorActivity::class.java).apply {
            // The action lets the activity tell a job-offer tap apart from a general one.
            action = ContractorActivity.ACTION_OPEN_JOB_OFFER_NOTIFICATION
        }
        val pendingIntent = PendingIntent.getActivity(applicationContext, REQUEST_MESSAGE_RECEIVED, openJobOfferNotificationActionIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        RemoteNotificationUtils.displayNotification(
            applicationContext,
            title,
            message,
            null,
            pendingIntent,
            null,
            R.drawable.ic_app_notification,
            null,
            R.color.colorAccent
        )
    }

    private fun handleJobOfferNotificationPayload(payload: JSONObject) {
        // getString throws when id or offerStatus is absent (caught by the caller), so such
        // payloads change no reminder and send no broadcast.
        val offerId = payload.getString("id")
        val offerStatusString = payload.getString("offerStatus")
        // Statuses other than Offered and Withdrawn change nothing.
        when (SpsJobOffer.OfferStatus.withRawValue(offerStatusString)) {
            is SpsJobOffer.OfferStatus.Offered -> {
                // A missing or unparseable expireAt schedules no reminder, but the broadcast below
                // is still sent.
                val expireAt = payload.optStringOrNull("expireAt")?.let { getDateFromIso8601FormatOrNull(it) }

                expireAt?.let {
                    Reminder.scheduleJobOfferExpiry(applicationContext, offerId, it)
                }

                val broadcastIntent = Intent(ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION)
                // Registered receivers run before this call returns, on the service's thread.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcastSync(broadcastIntent)
            }
            is SpsJobOffer.OfferStatus.Withdrawn -> {
                // Cancels the expiry reminder scheduled under the same offer id.
                Reminder.cancelJobOfferExpiryReminder(applicationContext, offerId)
            }
            else -> {
                // do nothing
            }
        }
    }
}
