/*
 * Covers the verification screen reached by registering through the register screen. A resend
 * countdown must tick down while the button stays disabled. The latest mailed code must verify
 * both identities and lead to profile setup. The button must come back after a countdown whose
 * last ticks fall due while the main thread is not run. A wrong code must show its message and
 * keep the user on the screen.
 */
package com.melvonix.sps.contractor.android.feature.auth.verify

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityVerificationTest : AppTest() {
    /** Signs up through the register screen and waits for the verification screen. */
    private fun registerAndReachVerification(email: String) {
        launch()
        waitForDestination(R.id.authMenuFragment)
        click(R.id.registerButton)
        waitForDestination(R.id.authRegisterFragment)
        type(R.id.nameStringForm, "Vera Verify")
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, "secret1")
        click(R.id.registerButton)
        waitForDestination(R.id.identityVerificationFragment)
        view<View>(R.id.identityVerificationForm)
    }

    private fun mailsTo(email: String) = StandIn.server.outbox.count { it.to == email }

    @Test
    fun theMailedCodeVerifiesAndLeadsToProfileSetup() {
        val email = "5-verify@member.example"
        registerAndReachVerification(email)
        // Registration alone must have mailed one code.
        assertEquals(1, mailsTo(email))

        click(R.id.requestCodeButton)
        val resend = view<Button>(R.id.requestCodeButton)
        assertFalse(resend.isEnabled)
        // The 30 s countdown runs on a wall-clock timer: its label counts down from 29.
        fun count() = Regex("Resend Code In (\\d+)").matchEntire(resend.text)?.groupValues?.get(1)?.toInt()
        waitFor { count() != null }
        val first = count()!!
        // The range allows for time passing before the first read; for example, a first read of 27
        // means a few seconds have already gone by.
        assertTrue(first in 25..29)
        // Waiting for a smaller number shows the countdown advancing, and the button must still be
        // disabled at that point.
        waitFor { count()?.let { it < first } ?: false }
        assertFalse(resend.isEnabled)
        waitForLoadingToEnd()
        assertEquals(2, mailsTo(email))

        type(R.id.verificationCodeForm, StandIn.server.lastCode(email)!!)
        click(R.id.verifyButton)
        waitForDestination(R.id.profileSetupFragment)
        val identities = StandIn.server.resources("identities").filter { it.optString("identifier") == email }
        assertEquals(2, identities.size)
        // After verifying, both identities created at registration must carry a verifiedAt value.
        assertTrue(identities.none { it.isNull("verifiedAt") })
    }

    @Test
    fun theResendButtonComesBackAfterItsCountdownThoughTheScreenWasBusy() {
        registerAndReachVerification("5-busy@member.example")
        click(R.id.requestCodeButton)
        val resend = view<Button>(R.id.requestCodeButton)

        // The 40,000 ms limit, above the default 15,000, leaves room for the whole countdown to
        // reach its last label.
        waitFor(40_000) { resend.text.toString() == "Resend Code In 1" }
        // The main thread is busy while the last two ticks pass.
        Thread.sleep(2_500)
        // The looper is not run during the sleep, so the remaining ticks and the finish are all
        // overdue; this one idle must deliver them, re-enabling the button and replacing the
        // countdown label.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(resend.isEnabled)
        assertFalse(resend.text.startsWith("Resend Code In"))
    }

    @Test
    fun aWrongCodeShowsItsMessage() {
        val email = "5-wrong-code@member.example"
        registerAndReachVerification(email)
        // As in the reset test, the chosen code always differs from the mailed one.
        val wrong = if (StandIn.server.lastCode(email) == "000000") "111111" else "000000"

        type(R.id.verificationCodeForm, wrong)
        click(R.id.verifyButton)
        assertEquals("Invalid verification code. Please check your verification code and try again.", view<TextView>(R.id.errorTextView).text.toString())
        click(R.id.dismissButton)
        waitFor { views<View>(R.id.errorTextView).isEmpty() }
        // The error and its dismissal must leave the user on the verification screen.
        assertEquals(R.id.identityVerificationFragment, destination)
    }
}
