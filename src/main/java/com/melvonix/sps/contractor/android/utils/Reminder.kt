/*
 * Schedules and cancels two kinds of alarms that are delivered to AlarmReceiver: a repeating
 * availability reminder on the boot-relative clock, and one-shot expiry reminders for each job
 * offer on wall-clock time. Scheduling either kind also enables BootReceiver and records state in
 * one private SharedPreferences file. For availability that state is the interval and the
 * profile's last-updated time; for expiry it is a comma-joined list of offer entries. The cancel
 * paths rebuild PendingIntents that match the scheduled ones in action, component and request
 * code, because AlarmManager.cancel only removes an alarm whose PendingIntent matches.
 * cancelAllJobOfferExpiryReminders walks the stored list to find which offers to cancel.
 */
package com.melvonix.sps.contractor.android.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import java.util.ArrayList
import java.util.Date

object Reminder {

    /**
     * The availability reminder uses REQUEST_CODE; each expiry reminder uses its job offer id's hash,
     * so every offer keeps its own alarm.
     */
    const val ACTION_AVAILABILITY_REMINDER = "com.melvonix.sps.contractor.android.action.AVAILABILITY_REMINDER"
    const val ACTION_JOB_OFFER_EXPIRY_REMINDER = "com.melvonix.sps.contractor.android.action.JOB_OFFER_EXPIRY"

    const val REQUEST_CODE = AlarmReceiver.REQUEST_CODE_AVAILABILITY_REMINDER_ALARM

    private const val SHARED_PREF = "com.melvonix.sps.contractor.android.utils.Alarm"
    private const val KEY_ALARM_INTERVAL = "alarmIntervalSeconds"
    private const val KEY_LAST_UPDATED = "lastUpdatedMillis"
    private const val KEY_JOB_OFFER_EXPIRY_REMINDERS = "jobOfferExpiryReminders"

    /**
     * Both scheduling and cancelling build the availability PendingIntent here, so the cancel
     * matches the alarm that was set.
     */
    fun availabilityReminderPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).also {
            it.action = ACTION_AVAILABILITY_REMINDER
        }
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Stored reminders are comma-separated entries of the form "jobOfferId|iso8601Date". */
    fun scheduledExpiryReminders(context: Context): List<String> {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        // A missing key yields "", which split turns into a single empty entry; the isNotBlank
        // filter drops it, so the result is an empty list.
        val remindersStr = sharedPreferences.getString(KEY_JOB_OFFER_EXPIRY_REMINDERS, "")!!
        return remindersStr.split(",").filter { it.isNotBlank() }
    }

    fun scheduleAvailabilityRepeating(context: Context, memberProfile: MemberProfile) {
        val pendingIntent = availabilityReminderPendingIntent(context)

        // The setting is read as seconds. A missing setting or a value that is not a whole number
        // falls back to 604800 seconds.
        val reminderIntervalSetting = OMUniverse.shared().settingsWithKey("availability_reminder_interval_seconds").firstOrNull()
        val reminderInterval = reminderIntervalSetting?.value?.toLongOrNull() ?: (7 * 24 * 60 * 60L) // Fallback: 7 days

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // For example, a setting of "86400" gives 86,400,000 ms between reminders.
        val intervalInMillis = reminderInterval * 1000
        // The first alarm fires one full interval from now and then repeats at that interval.
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes don't shift it, and it
        // wakes the device.
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalInMillis,
            intervalInMillis,
            pendingIntent
        )
        
        // BootReceiver is enabled whenever an alarm is scheduled; DONT_KILL_APP keeps the running
        // process alive while the component state changes.
        val receiver = ComponentName(context, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        // The interval is stored in seconds and the profile's last update in epoch millis, with -1
        // when the profile has none.
        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_ALARM_INTERVAL, reminderInterval)
            .putLong(KEY_LAST_UPDATED, memberProfile.availabilityLastUpdated?.time ?: -1L)
            .apply()
    }

    fun scheduleJobOfferExpiry(context: Context, jobOfferId: String, expireAt: Date) {
        val expiryReminderIntervalSetting = OMUniverse.shared().settingsWithKey("offer_offered_expiry_reminder_seconds").firstOrNull()
        val expiryReminderInterval = expiryReminderIntervalSetting?.value?.toLongOrNull() ?: (24 * 60 * 60L)
        // The reminder fires the configured number of seconds before expireAt, by default 86400.
        // An offer expiring at 18:00 is therefore reminded at 18:00 the day before.
        val expiryReminderAtDate = Date(expireAt.time - (expiryReminderInterval * 1000))

        val intent = Intent(context, AlarmReceiver::class.java).also {
            it.action = ACTION_JOB_OFFER_EXPIRY_REMINDER
            it.putExtra("jobOfferId", jobOfferId)
        }
        // PendingIntents match on action, component and request code, not extras, so the request
        // code comes from the jobOfferId. FLAG_UPDATE_CURRENT updates the same offer's one.
        val pendingIntent = PendingIntent.getBroadcast(context, jobOfferId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle lets this one-shot alarm fire during Doze. RTC_WAKEUP takes
        // wall-clock millis, matching Date.time.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, expiryReminderAtDate.time, pendingIntent)
        
        val receiver = ComponentName(context, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        val currentReminders = ArrayList<String>()
        currentReminders.addAll(scheduledExpiryReminders(context))
        // The check compares the whole "id|date" entry, so only an identical entry is skipped.
        if (!currentReminders.contains("$jobOfferId|${getIso8601Format(expiryReminderAtDate)}")) {
            currentReminders.add("$jobOfferId|${getIso8601Format(expiryReminderAtDate)}")
        }

        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JOB_OFFER_EXPIRY_REMINDERS, currentReminders.joinToString(","))
            .apply()
    }

    /**
     * The "|" appended to the id keeps id "12" from matching an entry for "123". Only the first
     * matching entry is removed, and a null id leaves the list as it was but still writes it back.
     */
    fun forgetExpiryReminder(context: Context, jobOfferId: String?) {
        val currentReminders = ArrayList<String>()
        currentReminders.addAll(scheduledExpiryReminders(context))
        if (jobOfferId != null) {
            val reminder = currentReminders.firstOrNull { it.startsWith("$jobOfferId|") }
            if (reminder != null) {
                currentReminders.remove(reminder)
            }
        }
        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JOB_OFFER_EXPIRY_REMINDERS, currentReminders.joinToString(","))
            .apply()
    }

    fun cancelAvailabilityReminder(context: Context) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This cancels with a freshly built PendingIntent that matches the one
        // scheduleAvailabilityRepeating set.
        alarmManager.cancel(availabilityReminderPendingIntent(context))

        // The stored interval key is left in place; only the last-updated time and the expiry list
        // are removed.
        sharedPreferences.edit()
            .remove(KEY_LAST_UPDATED)
            .remove(KEY_JOB_OFFER_EXPIRY_REMINDERS)
            .apply()
    }

    fun cancelJobOfferExpiryReminder(context: Context, jobOfferId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).also {
            it.action = ACTION_JOB_OFFER_EXPIRY_REMINDER
            it.putExtra("jobOfferId", jobOfferId)
        }
        // The same action, component and jobOfferId-derived request code as
        // scheduleJobOfferExpiry, so this cancels that offer's alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, jobOfferId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.cancel(pendingIntent)
        forgetExpiryReminder(context, jobOfferId)
    }

    fun cancelAllJobOfferExpiryReminders(context: Context) {
        // The list is read once; each cancel rewrites the stored list, but the loop walks this
        // snapshot.
        val scheduledReminders = scheduledExpiryReminders(context)
        for (reminderString in scheduledReminders) {
            // The text before the first "|" is the jobOfferId written by scheduleJobOfferExpiry.
            val jobOfferId = reminderString.split("|")[0]
            cancelJobOfferExpiryReminder(context, jobOfferId)
        }
    }
}
