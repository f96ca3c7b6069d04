/*
 * Checks the offers tab badge on the main screen: a member with two pending offers logs in, main
 * opens on the offers tab with a badge of 2, and a third offer delivered as a push message raises
 * it to 3.
 */
package com.melvonix.sps.contractor.android

import androidx.navigation.Navigation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.messaging.ContractorMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest : AppTest() {
    /**
     * Each read finds the bottom navigation view again, waiting until it shows; getBadge is null
     * until a badge exists, which is why the checks below compare badge?.number.
     */
    private val badge get() = view<BottomNavigationView>(R.id.mainBottomNavigationView).getBadge(R.id.spsJobOfferListFragment)

    @Test
    fun offersTabBadgeCountsPendingOffersAndGrowsWhenAnOfferArrives() {
        val email = "7-badge@member.example"
        StandIn.server.createMember(email, "secret123")
        StandIn.server.offerJob(email)
        StandIn.server.offerJob(email)
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)

        // With pending offers main opens on the offers tab, whose badge counts them.
        waitFor { badge?.number == 2 }
        assertEquals(R.id.spsJobOfferListFragment, Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id)

        // A third offer arrives by push.
        val offer = StandIn.server.offerJob(email)
        // Robolectric builds the messaging service and the message is handed to it directly; its
        // data carries the server's JSON for the new offer under the "jobOffer" key.
        Robolectric.buildService(ContractorMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("contractor@gcm.example").addData("title", "New job offer")
                .addData("jobOffer", StandIn.server.resource("sps_job_offers", offer.toString()).toString()).build()
        )
        waitFor { badge?.number == 3 }
    }
}
