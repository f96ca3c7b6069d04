/*
 * Robolectric tests for the scheduling in Reminder, checked through the shadow AlarmManager and
 * NotificationManager. Each test launches the app, waits for its settings, then sets the
 * availability and job-offer expiry alarms. An alarm is found by the action of the intent saved in
 * its PendingIntent. Tests either fire alarms and read the posted notification titles, or empty
 * the alarm list and broadcast BOOT_COMPLETED to act as a reboot. After the reboot they expect the
 * same intervals, trigger times and offer ids to come back.
 */
package com.melvonix.sps.contractor.android.utils

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.domain.model.MemberProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReminderTest : AppTest() {
    private val alarmManager get() = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * 7 × 24 × 3600 × 1000 ms, the repeat interval the availability alarm must have.
     */
    private val week = 604_800_000L
    /**
     * 24 × 3600 × 1000 ms; offers expire a whole number of these ahead of now.
     */
    private val day = 86_400_000L

    /** The started app with its settings loaded, and both reminders set as the app sets them. */
    private fun scheduleBothReminders(offerId: String, expireAt: Date) {
        launch()
        // Reminders are scheduled only once the app's settings list contains this key.
        waitFor { OMUniverse.shared().settingsWithKey("availability_reminder_interval_seconds").isNotEmpty() }
        // `currentUser!!` throws if launch left no user signed in.
        val profile = MemberProfile(OMUniverse.shared().currentUser!!.user).apply { availabilityLastUpdated = Date() }
        Reminder.scheduleAvailabilityRepeating(activity, profile)
        Reminder.scheduleJobOfferExpiry(activity, offerId, expireAt)
    }

    /**
     * single() throws on zero or on several matches, so each lookup also asserts exactly one alarm
     * per action.
     */
    private fun alarmWith(action: String) = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action }

    @Test
    fun theAlarmsPostTheirNotifications() {
        val offerId = UUID.randomUUID().toString()
        scheduleBothReminders(offerId, Date(System.currentTimeMillis() + 2 * day))
        val availability = alarmWith(Reminder.ACTION_AVAILABILITY_REMINDER)
        assertEquals(week, availability.interval)

        alarmManager.fireAlarm(alarmWith(Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER))
        alarmManager.fireAlarm(availability)
        // The two fired alarms each post one notification; this waits for both rather than reading
        // the list right after firing.
        waitFor { notifications.size == 2 }

        assertEquals(setOf("Job Offer Expiring Soon", "Availability Reminder"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        // Firing the expiry alarm leaves the app with no recorded expiry reminders.
        assertTrue(Reminder.scheduledExpiryReminders(activity).isEmpty())
    }

    @Test
    fun bootRearmsTheFutureAlarmsWhichCancelThenRemoves() {
        val offerId = UUID.randomUUID().toString()
        val expireAt = Date(System.currentTimeMillis() + 2 * day)
        scheduleBothReminders(offerId, expireAt)
        // Each read of nextScheduledAlarm removes that alarm from the shadow, so the loop ends
        // with the list empty.
        while (alarmManager.nextScheduledAlarm != null) Unit // the reboot drops every alarm

        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarmManager.scheduledAlarms.size == 2 }

        assertEquals(week, alarmWith(Reminder.ACTION_AVAILABILITY_REMINDER).interval)
        val expiry = alarmWith(Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER)
        // The expiry alarm fires one day before the offer expires: expireAt is now + 2 days, so
        // the trigger is now + 1 day and still in the future after the reboot.
        assertEquals(expireAt.time - day, expiry.triggerAtTime)
        assertEquals(offerId, shadowOf(expiry.operation).savedIntent.getStringExtra("jobOfferId"))
        Reminder.cancelJobOfferExpiryReminder(activity, offerId)
        Reminder.cancelAvailabilityReminder(activity)
        // The cancels must match the PendingIntents rebuilt at boot for the list to end empty.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun eachOfferKeepsItsOwnExpiryAlarmAcrossABoot() {
        val first = UUID.randomUUID().toString()
        val second = UUID.randomUUID().toString()
        scheduleBothReminders(first, Date(System.currentTimeMillis() + 2 * day))
        Reminder.scheduleJobOfferExpiry(activity, second, Date(System.currentTimeMillis() + 3 * day))
        // toSet collapses duplicates, so this checks which offers have expiry alarms, not how many
        // alarms there are.
        fun expiryOffers() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .filter { it.action == Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER }.map { it.getStringExtra("jobOfferId") }.toSet()
        assertEquals(setOf(first, second), expiryOffers())
        while (alarmManager.nextScheduledAlarm != null) Unit // the reboot drops every alarm

        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarmManager.scheduledAlarms.isNotEmpty() }

        assertEquals(setOf(first, second), expiryOffers())
        Reminder.cancelJobOfferExpiryReminder(activity, first)
        // Cancelling one offer's alarm leaves the other offer's alarm in place.
        assertEquals(setOf(second), expiryOffers())
    }
}
