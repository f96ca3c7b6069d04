/*
 * Robolectric tests of ContractorMessagingService, called directly with built RemoteMessages once
 * the app has started and loaded its expiry reminder setting. A jobOffer message shows a
 * notification that opens the offer, schedules an AlarmReceiver alarm one day before expiry and
 * sends a local broadcast. A WITHDRAWN message for the same id cancels that alarm. An unreadable
 * payload still notifies but schedules nothing. Any other message shows a general notification.
 * onNewToken passes a new push token on to the installation stored on StandIn.server. alarms and
 * notifications are getters, so each read sees the current shadow state.
 */
package com.melvonix.sps.contractor.android.messaging

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.StandIn
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.utils.AlarmReceiver
import com.melvonix.sps.contractor.android.utils.Reminder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ContractorMessagingServiceTest : AppTest() {
    private val alarms get() = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val notifications get() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The started app, with its settings loaded, and the messaging service as the system creates it. */
    private fun startedService(): ContractorMessagingService {
        launch()
        // The service is built only after the expiry reminder setting has arrived, so each message
        // is handled with the settings in place.
        waitFor { OMUniverse.shared().settingsWithKey("offer_offered_expiry_reminder_seconds").isNotEmpty() }
        return Robolectric.buildService(ContractorMessagingService::class.java).create().get()
    }

    private fun jobOfferMessage(offerId: String, status: String, expireAt: Date) = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("title", "New job offer").addData("message", "A company offers you a job.")
        .addData("jobOffer", JSONObject().put("id", offerId).put("offerStatus", status).put("expireAt", expireAt.getIso8601Format()).toString())
        .build()

    @Test
    fun aJobOfferMessageShowsANotificationToTheOffersSchedulesTheExpiryReminderAndBroadcasts() {
        val service = startedService()
        var broadcasts = 0
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { broadcasts++ }
        }, IntentFilter(ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION))
        val offerId = UUID.randomUUID().toString()
        val expireAt = Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000)

        service.onMessageReceived(jobOfferMessage(offerId, "OFFERED", expireAt))

        val notification = notifications.single()
        assertEquals("New job offer", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ContractorActivity.ACTION_OPEN_JOB_OFFER_NOTIFICATION, shadowOf(notification.contentIntent).savedIntent.action)
        val alarm = alarms.single()
        // The reminder fires 86_400_000 ms (one day) before expiry: with expireAt three days
        // ahead, the alarm is two days from now.
        assertEquals(expireAt.time - 86_400_000L, alarm.triggerAtTime)
        val alarmIntent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, alarmIntent.component?.className)
        // The alarm intent carries the offer id under jobOfferId.
        assertEquals(offerId, alarmIntent.getStringExtra("jobOfferId"))
        assertEquals(1, broadcasts)
    }

    @Test
    fun aWithdrawnMessageCancelsTheExpiryReminder() {
        val service = startedService()
        val offerId = UUID.randomUUID().toString()
        val expireAt = Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000)
        service.onMessageReceived(jobOfferMessage(offerId, "OFFERED", expireAt))
        assertEquals(1, alarms.size)

        // The same offer id arriving with status WITHDRAWN is what cancels its reminder.
        service.onMessageReceived(jobOfferMessage(offerId, "WITHDRAWN", expireAt))

        assertTrue(alarms.isEmpty())
        // The AlarmManager and Reminder's own list of scheduled reminders are both empty
        // afterwards.
        assertTrue(Reminder.scheduledExpiryReminders(activity).isEmpty())
    }

    @Test
    fun aJobOfferMessageWithABadPayloadStillShowsItsNotificationAndSchedulesNothing() {
        val service = startedService()

        // Two bad payloads: text that is not JSON, and JSON with no id or expireAt.
        for (payload in listOf("not json", JSONObject().put("offerStatus", "OFFERED").toString())) {
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New job offer").addData("jobOffer", payload).build())
        }

        // distinct merges the titles, so this checks that every notification is the job offer one,
        // not how many were shown.
        assertEquals(listOf("New job offer"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.distinct())
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun anyOtherMessageShowsAGeneralNotification() {
        val service = startedService()

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("title", "Hello").addData("message", "News from the office.").build())

        val notification = notifications.single()
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("News from the office.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun theStartTokenAndANewTokenReachTheInstallationOnTheStandIn() {
        val service = startedService()
        val installationId = OMUniverse.shared().installation!!.id.toString()
        // The stored token is re-read on every call and is null until the installation exists on
        // the server.
        val storedToken = { StandIn.server.resource("installations", installationId)?.optString("pushToken") }
        // The token sent at startup begins with "device-".
        waitFor { storedToken()?.startsWith("device-") == true }

        service.onNewToken("token-11-new")

        waitFor { storedToken() == "token-11-new" }
        // The app's own installation object also carries the new token.
        assertEquals("token-11-new", OMUniverse.shared().installation!!.pushToken)
    }
}
