/*
 * Robolectric tests of how the job offer list groups, orders and labels offers, which offer counts
 * as pending, and how a recycled row resets its look. The offer helper creates each offer on
 * StandIn.server, then overwrites its status and offeredAt under the server lock. It returns
 * offeredAt so a test can match the date that is shown. The h800dp qualifier gives a tall screen,
 * so all the rows these tests count fit on screen together.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.list

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.R
import backend.Dates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class SpsJobOfferListTest : AppTest() {
    /**
     * One day in milliseconds.
     */
    private val day = 24L * 3600 * 1000

    /** An offer to [email] made [daysAgo] days ago, with its status set as the company side would leave it. */
    private fun offer(email: String, status: String, daysAgo: Int, expireAt: Date? = Date(System.currentTimeMillis() + day), archiveAt: Date? = null): Date {
        val offeredAt = Date(System.currentTimeMillis() - daysAgo * day)
        val id = StandIn.server.offerJob(email, expireAt = expireAt, archiveAt = archiveAt).toString()
        synchronized(StandIn.server.lock) {
            // The edits go straight into the store under StandIn.server.lock, the same lock the
            // other tests use when reading server state.
            StandIn.server.store.get("sps_job_offers", id)!!.put("offerStatus", status).put("offeredAt", Dates.format(offeredAt))
        }
        return offeredAt
    }

    private fun logInAndOpenOffers(email: String) {
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)
        click(R.id.spsJobOfferListFragment)
    }

    /** The group headers and status labels shown in the list, top to bottom. */
    private fun listStatuses() = visibleTexts(view<View>(R.id.recyclerView))
        .filter { it in setOf("Accepted", "Others", "Offered", "Declined", "Withdrawn", "Expired") }

    @Test
    fun acceptedOffersAreGroupedFirstThenOthersNewestFirst() {
        val email = "7-list@member.example"
        StandIn.server.createMember(email, "secret123")
        offer(email, "ACCEPTED", daysAgo = 3, archiveAt = Date(System.currentTimeMillis() + 30 * day))
        offer(email, "WITHDRAWN", daysAgo = 2)
        offer(email, "DECLINED", daysAgo = 1)
        logInAndOpenOffers(email)

        // Five labels are expected: the Accepted header and its row, then the Others header and
        // two statuses.
        waitFor { listStatuses().size == 5 }
        // Others are ordered newest first: the decline from one day ago comes before the
        // withdrawal from two days ago.
        assertEquals(listOf("Accepted", "Accepted", "Others", "Declined", "Withdrawn"), listStatuses())
        val texts = visibleTexts(view<View>(R.id.recyclerView))
        // Every row shows the same company and contact texts.
        assertEquals(3, texts.count { it == "Blue Reef Marine Services" })
        assertEquals(3, texts.count { it == "Dana Hart" })
    }

    @Test
    fun expiredArchivedOrAnsweredOffersAreNotPending() {
        val email = "7-rule@member.example"
        StandIn.server.createMember(email, "secret123")
        val pendingOfferedAt = offer(email, "OFFERED", daysAgo = 1)
        offer(email, "DECLINED", daysAgo = 2)
        offer(email, "OFFERED", daysAgo = 3, archiveAt = Date(System.currentTimeMillis() - day))
        offer(email, "OFFERED", daysAgo = 4, expireAt = Date(System.currentTimeMillis() - day))
        logInAndOpenOffers(email)

        // Only the newest offer is pending: it alone is counted, and it is the one shown to answer,
        // though the older ones were offered first.
        waitFor { view<BottomNavigationView>(R.id.mainBottomNavigationView).getBadge(R.id.spsJobOfferListFragment)?.number == 1 }
        // The detail view shows the offer from one day ago, formatted as "dd MMM yyyy, hh:mm a" in
        // the US locale.
        val shown = view<TextView>(R.id.offeredAtTextView, view(R.id.spsJobOfferView)).text.toString()
        assertEquals("Posted on " + SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(pendingOfferedAt), shown)
        // The archived offer is not listed; the expired one is listed as expired.
        waitFor { listStatuses().size == 4 }
        // The offers from one, two and four days ago are listed; the offer archived yesterday is
        // left out.
        assertEquals(listOf("Others", "Offered", "Declined", "Expired"), listStatuses())
    }

    @Test
    fun aRowReusedForANewPendingOfferDropsTheLookOfItsEarlierStatus() {
        val email = "7-reuse@member.example"
        StandIn.server.createMember(email, "secret123")
        offer(email, "DECLINED", daysAgo = 1)
        offer(email, "OFFERED", daysAgo = 2, expireAt = Date(System.currentTimeMillis() - day))
        logInAndOpenOffers(email)
        // The offer that expired yesterday is still OFFERED on the server but is labelled Expired.
        waitFor { listStatuses() == listOf("Others", "Declined", "Expired") }

        // A new offer comes in, as the messaging service announces it, and the list reloads.
        StandIn.server.offerJob(email)
        // This is the local broadcast the messaging service sends for a new offer, and it makes
        // the list reload.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION))
        waitFor { listStatuses() == listOf("Others", "Offered", "Declined", "Expired") }

        val offered = views<TextView>(R.id.offerStatusTextView, view(R.id.recyclerView)).single { it.text == "Offered" }
        // The recycled status label has no background and the default text color of a freshly made
        // TextView.
        assertEquals(null, offered.background)
        assertEquals(TextView(activity).currentTextColor, offered.currentTextColor)
    }
}
