/*
 * Drives the login screen against StandIn.server. A good login reaches main and schedules the
 * availability reminder. A wrong password and a suspended account each show their own message, and
 * an unverified account is sent to the verification screen. All three failure cases share one
 * launch, and each error is dismissed before the next attempt.
 */
package com.melvonix.sps.contractor.android.feature.auth.login

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.TextView
import backend.Dates
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.utils.Reminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthLoginTest : AppTest() {
    /**
     * view waits until an error text view shows, so this returns only once the reply has put the
     * error on screen.
     */
    private fun errorText() = view<TextView>(R.id.errorTextView).text.toString()

    private fun dismissError() {
        click(R.id.dismissButton)
        waitFor { views<View>(R.id.errorTextView).isEmpty() }
    }

    @Test
    fun loggingInLandsOnMainWithTheAvailabilityReminder() {
        val email = "5-login@member.example"
        val member = StandIn.server.createMember(email, "secret1")
        // The member has set their availability before, as the availability screen records it.
        synchronized(StandIn.server.lock) {
            StandIn.server.profilesOf(member).first().put("availabilityLastUpdated", Dates.now())
        }
        launch()
        logIn(email, "secret1")

        waitForDestination(R.id.mainFragment)
        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only an alarm whose operation equals the app's own reminder PendingIntent counts, so any
        // other scheduled alarms are ignored.
        val reminder = shadowOf(alarmManager).scheduledAlarms.firstOrNull { it.operation == Reminder.availabilityReminderPendingIntent(activity) }
        assertNotNull(reminder)
        assertEquals(604_800_000L, reminder!!.interval)
    }

    @Test
    fun loginErrorsShowTheirMessages() {
        val email = "5-login-errors@member.example"
        val member = StandIn.server.createMember(email, "secret1")
        launch()

        logIn(email, "wrong-password")
        assertEquals("Incorrect log in email or password. Please try again.", errorText())
        dismissError()

        // The wrong password leaves the app on the login screen, so the later attempts retype both
        // fields there instead of calling logIn again.
        StandIn.server.suspend(member)
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, "secret1")
        click(R.id.loginButton)
        assertEquals("Your account has been suspended.", errorText())
        dismissError()

        // Suspension is lifted first, so the unverified state is the only difference from a good
        // login.
        StandIn.server.suspend(member, false)
        StandIn.server.unverify(member)
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, "secret1")
        click(R.id.loginButton)
        waitForDestination(R.id.identityVerificationFragment)
        view<View>(R.id.identityVerificationForm)
        assertTrue(visibleTexts().any { it.contains(email) })
        assertEquals(View.VISIBLE, view<View>(R.id.requestCodeButton).visibility)
    }
}
