/*
 * Rebuilds alarms after a reboot or app update, since the system clears them. It reads Reminder's
 * stored expiry entries, each "jobOfferId|ISO-8601 date", and re-arms every future one as a
 * broadcast to AlarmReceiver. Then it re-arms the repeating availability reminder from the
 * interval and last-update time kept in shared preferences. The availability alarm is skipped when
 * no update time was ever saved.
 */
package com.melvonix.sps.contractor.android.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.getIso8601Format
import java.util.Date

/**
 * To keep alarms persistent in case phone reboots etc.
 */
class BootReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Log.d("Kontakte", "BootReceiver onReceive(${intent?.action})")

            // Reminders
            val scheduledReminders = Reminder.scheduledExpiryReminders(context)
            val now = Date()

            scheduledReminders.forEach {
                // Entries whose date does not parse are skipped by the next line, and so are past
                // dates.
                val components = it.split("|")
                val jobOfferId = components[0]
                val dateString = components[1]
                val date = dateString.getDateFromIso8601FormatOrNull() ?: return@forEach

                // Ignore old expired dates
                if (!date.after(now)) return@forEach

                val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
                    action = Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER
                    putExtra("jobOfferId", jobOfferId)
                }
                // The offer's own request code, as Reminder sets it, so each offer keeps its alarm.
                val pendingIntent = PendingIntent.getBroadcast(context, jobOfferId.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC_WAKEUP takes the stored wall-clock time directly, and setAndAllowWhileIdle
                // lets the alarm fire while the device is dozing.
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, date.time, pendingIntent)

                Log.d("Kontakte", "BootReceiver: Schedule job offer expiry reminder at ${date.getIso8601Format()}")
            }

            // Availability reminders
            val sharedPrefs = context.getSharedPreferences("com.melvonix.sps.contractor.android.utils.Alarm", Context.MODE_PRIVATE)
            // Defaults to 604800 seconds when no interval is stored, while -1 marks that no
            // availability update was ever recorded.
            val interval = sharedPrefs.getLong("alarmIntervalSeconds", 604800L)
            val lastUpdated = sharedPrefs.getLong("lastUpdatedMillis", -1L)

            // If not found, quit
            if (lastUpdated == -1L) {
                return
            }

            // Same action and request code as Reminder's own, so Reminder can cancel it.
            val alarmIntent = Intent(context, AlarmReceiver::class.java).setAction(Reminder.ACTION_AVAILABILITY_REMINDER)
            val pendingIntent = PendingIntent.getBroadcast(context, Reminder.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Set the alarm and show immediate notification if needed
            val intervalMillis = interval * 1000

            // Should show alarm immediately?
            val nextAlarmMillis = lastUpdated + intervalMillis
            // For example, lastUpdated 1,000,000 ms with a 604800 s interval gives nextAlarmMillis
            // 605,800,000; if the current time is past that, the reminder is overdue.
            val fromNow = System.currentTimeMillis() > nextAlarmMillis

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // ELAPSED_REALTIME needs an offset from elapsedRealtime, so the wall-clock gap (next
            // minus now) is added to it, or 10 s when overdue; later alarms repeat every
            // intervalMillis.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + if (fromNow) 10000L else nextAlarmMillis-System.currentTimeMillis(), intervalMillis, pendingIntent)
        }
    }
}
