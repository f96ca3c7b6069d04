/*
 * Starts a fresh framework universe against StandIn.server and checks that restoring the user
 * session on first run registers an installation and a user on the server, ties the session to
 * both, and that settings then arrive.
 */
package com.melvonix.firmament.universe

import com.melvonix.StandIn
import com.melvonix.firmament.FrameworkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FirstRunTest {
    @Test
    fun firstRunRegistersAnInstallationAndAnAnonymousUserWithASession() {
        FrameworkTestSupport.beginUniverse(StandIn.server.baseUrl)
        val universe = OMUniverse.shared()
        var finished = false
        var error: Exception? = null

        // The callback stores the error before setting finished, so once waitFor sees finished,
        // error already holds the outcome.
        universe.restoreUserSession { e -> error = e; finished = true }
        FrameworkTestSupport.waitFor { finished }

        assertNull(error)
        val installation = universe.installation!!
        val session = universe.session!!
        assertNotNull(StandIn.server.resource("installations", installation.id.toString()))
        assertEquals(installation.id, session.installation.id)
        assertEquals(session.user.id, universe.currentUser?.user?.id)
        assertEquals(universe.currentUser?.user?.id.toString(), StandIn.server.resource("users", session.user.id.toString())?.getString("id"))
        // This is polled rather than asserted at once, so it still passes if settings land after
        // the restore callback has fired.
        FrameworkTestSupport.waitFor { universe.settingsWithKey("terms_url").isNotEmpty() }
    }
}
