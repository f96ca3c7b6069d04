/*
 * Turns alarm broadcasts into notifications. A job-offer expiry broadcast posts an expiry notice
 * that opens ContractorActivity with the job-offer action, then passes the offer id to
 * Reminder.forgetExpiryReminder. Any other broadcast posts the availability reminder, which opens
 * ContractorActivity with no action.
 */
package com.melvonix.sps.contractor.android.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.R

class AlarmReceiver: BroadcastReceiver() {
    companion object {
        /**
         * Separate request codes keep these PendingIntents apart, since FLAG_UPDATE_CURRENT would
         * otherwise reuse one PendingIntent for matching intents and overwrite its extras.
         */
        const val REQUEST_CODE_AVAILABILITY_REMINDER_ALARM = 500
        const val REQUEST_CODE_OPEN_REMINDER_ALARM = 501
        const val REQUEST_CODE_EXPIRY_REMINDER_ALARM = 600
        const val REQUEST_CODE_OPEN_EXPIRY_REMINDER_ALARM = 601
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // A null intent fails this check and falls through to the availability reminder.
        if (intent?.action == Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER) {
            // Show reminder notification
            val contentIntent = Intent(context, ContractorActivity::class.java).apply {
                action = ContractorActivity.ACTION_OPEN_JOB_OFFER_NOTIFICATION
            }
            val pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_OPEN_EXPIRY_REMINDER_ALARM, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            RemoteNotificationUtils.displayNotification(context,
                "Job Offer Expiring Soon",
                "A job offer is about to expire. Please respond as soon as possible.",
                pendingIntent = pendingIntent,
                smallIconId = R.drawable.ic_app_notification,
                colorId = R.color.colorAccent)

            // The intent is known non-null here because its action matched; missing extras pass a
            // null id.
            Reminder.forgetExpiryReminder(context, intent.extras?.getString("jobOfferId"))

            return
        }

        // Reached for every action other than the expiry one, including a null intent.
        val contentIntent = Intent(context, ContractorActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_OPEN_REMINDER_ALARM, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        RemoteNotificationUtils.displayNotification(context, "Availability Reminder", "Hi its been a while since you last updated your availability. Is it still valid?", pendingIntent = pendingIntent, smallIconId = R.drawable.ic_app_notification, colorId = R.color.colorAccent)
    }
}
