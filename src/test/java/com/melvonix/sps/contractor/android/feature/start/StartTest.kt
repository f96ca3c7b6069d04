/*
 * Robolectric test of a first launch. The app registers its installation with StandIn.server and
 * lands on the auth menu with an unauthenticated current user. Its settings, such as terms_url,
 * arrive afterwards.
 */
package com.melvonix.sps.contractor.android.feature.start

import com.melvonix.StandIn
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun firstRunBootstrapsASessionAndLandsOnTheAuthMenu() {
        launch()
        waitForDestination(R.id.authMenuFragment)

        val universe = OMUniverse.shared()
        assertNotNull(StandIn.server.resource("installations", universe.installation!!.id.toString()))
        assertFalse(universe.currentUser!!.isAuthenticated)
        waitFor { universe.settingsWithKey("terms_url").isNotEmpty() }
    }
}
