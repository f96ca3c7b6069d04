/*
 * Robolectric tests of answering a pending job offer. Accepting or declining sends the answer to
 * StandIn.server, re-lists the offer under its new status, clears the offers badge and removes the
 * confirm button. Accepting also moves the member's availableFrom about 90 days ahead and cancels
 * the expiry alarm. badge, listStatuses and expiryAlarms are getters that read the current views
 * and shadows on every call, so they are polled inside waitFor.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.detail

import android.app.AlarmManager
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.messaging.ContractorMessagingService
import com.melvonix.sps.contractor.android.utils.Reminder
import backend.Dates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PendingSpsJobOfferDetailTest : AppTest() {
    /**
     * This is null while the offers tab shows no badge.
     */
    private val badge get() = view<BottomNavigationView>(R.id.mainBottomNavigationView).getBadge(R.id.spsJobOfferListFragment)

    /** Waits while the main looper's clock runs on, so the overlay's delayed dismissal comes. */
    private fun waitWhileTimePasses(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Keeps only group headers and status labels, in their on-screen order.
     */
    private fun listStatuses() = visibleTexts(view<View>(R.id.recyclerView)).filter { it in setOf("Accepted", "Others", "Offered", "Declined") }

    /**
     * Alarms are filtered by their intent's action, so only job offer expiry reminders are
     * counted.
     */
    private fun expiryAlarms() = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == Reminder.ACTION_JOB_OFFER_EXPIRY_REMINDER }

    @Test
    fun acceptingAnOfferSendsItMovesAvailabilityAndCancelsItsReminder() {
        val email = "7-accept@member.example"
        val user = StandIn.server.createMember(email, "secret123")
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)

        // An offer arrives by push while the member is in the app; its expiry reminder is set.
        val offer = StandIn.server.offerJob(email).toString()
        // The service is built through Robolectric and handed a push message directly, with the
        // offer resource as its jobOffer data.
        Robolectric.buildService(ContractorMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("contractor@gcm.example").addData("title", "New job offer")
                .addData("jobOffer", StandIn.server.resource("sps_job_offers", offer).toString()).build()
        )
        waitFor { badge?.number == 1 }
        assertEquals(1, expiryAlarms().size)

        click(R.id.spsJobOfferListFragment)
        click(R.id.acceptOfferLayout)
        // Taken before confirming, this time is the lower bound for the new availableFrom.
        val acceptedAt = System.currentTimeMillis()
        click(R.id.confirmButton)

        // The first "Accepted" is the group header and the second is the offer row's status.
        waitWhileTimePasses { listStatuses() == listOf("Accepted", "Accepted") }
        assertEquals("ACCEPTED", StandIn.server.resource("sps_job_offers", offer)!!.getString("offerStatus"))
        // Availability moves to the end of the day max_unavailable_days (90) from now.
        val availableFrom = Dates.parse(synchronized(StandIn.server.lock) { StandIn.server.profilesOf(user).single().opt("availableFrom") })!!.time
        val days90 = 90L * 24 * 3600 * 1000
        // The window runs from acceptedAt + 90 days − 1 s up to one day later. For example,
        // accepting at 10:00 allows any time up to the next day's 10:00, which covers rounding up
        // to the end of the day.
        assertTrue(availableFrom >= acceptedAt + days90 - 1000 && availableFrom < acceptedAt + days90 + 24L * 3600 * 1000)
        waitFor { badge == null }
        assertTrue(views<View>(R.id.confirmButton).isEmpty())
        assertEquals(0, expiryAlarms().size)
        assertTrue(Reminder.scheduledExpiryReminders(activity).isEmpty())
    }

    @Test
    fun decliningAnOfferSendsItAndListsItAsDeclined() {
        val email = "7-decline@member.example"
        StandIn.server.createMember(email, "secret123")
        // The offer exists before launch, so it is loaded at login rather than pushed, and no
        // alarm is checked here.
        val offer = StandIn.server.offerJob(email).toString()
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)
        waitFor { badge?.number == 1 }

        click(R.id.declineOfferLayout)
        click(R.id.confirmButton)

        waitWhileTimePasses { listStatuses() == listOf("Others", "Declined") }
        assertEquals("DECLINED", StandIn.server.resource("sps_job_offers", offer)!!.getString("offerStatus"))
        waitFor { badge == null }
        assertTrue(views<View>(R.id.confirmButton).isEmpty())
    }
}
