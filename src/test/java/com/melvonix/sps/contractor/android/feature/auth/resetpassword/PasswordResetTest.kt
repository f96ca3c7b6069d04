/*
 * Covers the password reset flow, reached from the login screen's forgot-password button. A reset
 * request mails a code, and a resend mails another while the button counts down. Entering the
 * latest code with a new password shows a confirmation dialog and returns to login, where the new
 * password works. A second test checks the messages for an unknown email and for a wrong code.
 */
package com.melvonix.sps.contractor.android.feature.auth.resetpassword

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest : AppTest() {
    /** From the login screen's "forgot password" to the reset screen for [email]. */
    private fun requestReset(email: String) {
        launch()
        waitForDestination(R.id.authMenuFragment)
        click(R.id.loginButton)
        waitForDestination(R.id.authLoginFragment)
        click(R.id.forgetPasswordButton)
        waitForDestination(R.id.identityRequestResetFragment)
        type(R.id.emailForm, email)
        click(R.id.resetPasswordButton)
    }

    /**
     * Counts the mails in StandIn.server.outbox addressed to email, so a test can compare the
     * count before and after a resend.
     */
    private fun mailsTo(email: String) = StandIn.server.outbox.count { it.to == email }

    @Test
    fun theMailedResetCodeSetsANewPasswordToLogInWith() {
        val email = "5-reset@member.example"
        StandIn.server.createMember(email, "old-secret")
        requestReset(email)
        waitForDestination(R.id.identityResetPasswordFragment)
        view<View>(R.id.resetPasswordForm)
        // The reset request on its own must have mailed exactly one code.
        assertEquals(1, mailsTo(email))

        // A resend disables the button at once and later shows a countdown label; the second mail
        // is counted only after the loading overlay goes, once the reply is in.
        click(R.id.requestCodeButton)
        val resend = view<Button>(R.id.requestCodeButton)
        assertFalse(resend.isEnabled)
        waitFor { resend.text.startsWith("Resend Code in ") }
        waitForLoadingToEnd()
        assertEquals(2, mailsTo(email))

        // lastCode gives the most recent code mailed to this address, here the resent one; the !!
        // fails the test if no code was mailed.
        type(R.id.resetCodeForm, StandIn.server.lastCode(email)!!)
        type(R.id.newPasswordForm, "new-secret")
        click(R.id.resetPasswordButton)
        // The dialog appears only after the reply, so the test waits for it to show before casting
        // it to AlertDialog and reading its texts.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(visibleTexts(dialog.window!!.decorView).contains("Password Updated"))
        // Confirming the dialog must lead back to login, where the new password is then used.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitForDestination(R.id.authLoginFragment)
        view<View>(R.id.userpassIdentityForm)
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, "new-secret")
        click(R.id.loginButton)
        waitForDestination(R.id.mainFragment)
    }

    @Test
    fun anUnknownEmailAndAWrongCodeShowTheirMessages() {
        val email = "5-reset-errors@member.example"
        StandIn.server.createMember(email, "old-secret")
        // This address has no account; the error message must quote it back.
        requestReset("5-nobody@member.example")
        assertEquals("Account with email \"5-nobody@member.example\" does not exist. Please check and try again or register instead.",
            view<TextView>(R.id.errorTextView).text.toString())
        click(R.id.dismissButton)
        waitFor { views<View>(R.id.errorTextView).isEmpty() }

        type(R.id.emailForm, email)
        click(R.id.resetPasswordButton)
        waitForDestination(R.id.identityResetPasswordFragment)
        // The wrong code must differ from the mailed one: if the mailed code is 000000 the test
        // types 111111, otherwise it types 000000.
        val wrong = if (StandIn.server.lastCode(email) == "000000") "111111" else "000000"
        type(R.id.resetCodeForm, wrong)
        type(R.id.newPasswordForm, "new-secret")
        click(R.id.resetPasswordButton)
        assertEquals("Reset Code appears to be incorrect. Please try again or request for a new reset code.",
            view<TextView>(R.id.errorTextView).text.toString())
    }
}
