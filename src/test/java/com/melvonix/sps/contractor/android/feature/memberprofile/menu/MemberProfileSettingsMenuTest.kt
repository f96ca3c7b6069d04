/*
 * Robolectric tests that drive the member profile settings menu end to end against StandIn.server.
 * Each test first calls openSettings, which creates a member, launches the app, logs in and
 * reaches the settings menu through the profile tab's toolbar action. The test then exercises the
 * email change, password change, external links or logout. logOut expects the settings menu to be
 * showing and leaves the app on the auth menu, which lets a test call logIn again straight
 * afterwards. waitForInner checks the nav controller hosted in mainContentContainer rather than
 * the top-level destination.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.menu

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonix.StandIn
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.utils.Reminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MemberProfileSettingsMenuTest : AppTest() {

    @Test
    @Config(qualifiers = "tr")
    fun changeEmailThenLogInWithIt() {
        openSettings("9-email@member.example", "secret123")
        click(R.id.changeEmailTextView)
        waitForInner(R.id.changeEmailFragment)
        // A Turkish device lowercases the typed capitals as any other does.
        type(R.id.emailForm, "9-Email-New-Iris@Member.Example")
        click(R.id.submitButton)
        // Returning to the settings menu on its own is the only sign that the new address was
        // saved.
        waitForInner(R.id.memberProfileSettingsMenuFragment)

        logOut()
        // Logging in with the all-lowercase form of the typed address proves the account now
        // answers to that lowercase form.
        logIn("9-email-new-iris@member.example", "secret123")
        waitForDestination(R.id.mainFragment)
    }

    @Test
    fun changeEmailWithoutAnEmailIdentityShowsTheErrorThenLeaves() {
        // An account with only its userpass identity, as the back office can leave one.
        openSettings("9-no-email@member.example", "secret123") { user ->
            StandIn.server.identitiesOf(user).filter { it.getString("identityType") == "email" }.forEach { StandIn.server.store.remove(it.getString("id")) }
        }
        click(R.id.changeEmailTextView)
        waitForInner(R.id.changeEmailFragment)
        // With no email identity, the change-email screen shows this fatal message in its error
        // view instead of the form.
        assertEquals("Fatal error: User is missing userpass and/or email identities.", view<TextView>(R.id.errorTextView).text.toString())
        click(R.id.dismissButton)
        waitForInner(R.id.memberProfileSettingsMenuFragment)
    }

    @Test
    fun changePasswordThenLogInWithIt() {
        openSettings("9-password@member.example", "secret123")
        click(R.id.changePasswordTextView)
        waitForInner(R.id.identityUpdatePasswordFragment)
        type(R.id.currentPasswordForm, "secret123")
        type(R.id.newPasswordForm, "newsecret456")
        click(R.id.changePasswordButton)
        // Success is reported in an AlertDialog rather than by navigation, so the test waits for
        // the dialog and confirms it with the positive button.
        waitFor { latestDialog()?.isShowing == true }
        assertTrue(visibleTexts(latestDialog()!!.window!!.decorView).contains("Password Updated"))
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForInner(R.id.memberProfileSettingsMenuFragment)

        logOut()
        logIn("9-password@member.example", "newsecret456")
        waitForDestination(R.id.mainFragment)
    }

    @Test
    fun wrongCurrentPasswordShowsItsMessage() {
        openSettings("9-wrong@member.example", "secret123")
        click(R.id.changePasswordTextView)
        waitForInner(R.id.identityUpdatePasswordFragment)
        type(R.id.currentPasswordForm, "not-my-password")
        type(R.id.newPasswordForm, "newsecret456")
        click(R.id.changePasswordButton)

        assertEquals("Incorrect current password. Please check your current password and try again.", view<TextView>(R.id.errorTextView).text.toString())
    }

    @Test
    fun logOutLandsOnTheAuthMenuAndEndsTheSession() {
        openSettings("9-logout@member.example", "secret123")
        // Terms of service and support hand over to other apps.
        click(R.id.termsOfServiceTextView)
        // nextStartedActivity consumes intents in the order they were started, so each click is
        // checked against the intent it started.
        assertEquals("https://terms.example/contractor", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.emailLinkTextView)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        // An offer's expiry reminder, as a job offer push arms it.
        Reminder.scheduleJobOfferExpiry(activity, "9-offer", Date(System.currentTimeMillis() + 3 * 24 * 3600_000L))
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertFalse(alarms.scheduledAlarms.isEmpty())
        val sessionId = OMUniverse.shared().session!!.id.toString()
        assertNotNull(StandIn.server.resource("sessions", sessionId))

        logOut()

        // After logout the old session no longer exists on the server and every scheduled alarm
        // has been cleared.
        assertNull(StandIn.server.resource("sessions", sessionId))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val universe = OMUniverse.shared()
        // A replacement session is bootstrapped in the background, so the test polls for it and
        // then checks that it is new and unauthenticated.
        waitFor { universe.session != null }
        assertNotEquals(sessionId, universe.session!!.id.toString())
        assertFalse(universe.currentUser!!.isAuthenticated)
    }

    private fun openSettings(email: String, password: String, backOffice: (user: String) -> Unit = {}) {
        // createMember returns the user id, which is handed to the backOffice lambda under the
        // server lock before the app starts.
        StandIn.server.createMember(email, password).also { synchronized(StandIn.server.lock) { backOffice(it) } }
        launch()
        logIn(email, password)
        waitForDestination(R.id.mainFragment)
        // Waits until the support_email setting has arrived, since the email link on this menu is
        // asserted later.
        waitFor { OMUniverse.shared().settingsWithKey("support_email").isNotEmpty() }
        view<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.memberProfileDetailFragment
        waitForInner(R.id.memberProfileDetailFragment)
        // The menu acts once the profile has loaded, as a user would see it.
        waitFor {
            // The toolbar action is retried on every poll, because it does nothing useful until
            // the profile is loaded; the loop ends once the inner nav controller reports the
            // settings menu.
            view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_show_settings, 0)
            Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id == R.id.memberProfileSettingsMenuFragment
        }
        view<TextView>(R.id.logoutTextView)
    }

    /** Logs out from the settings menu through its confirm dialog, to the auth menu. */
    private fun logOut() {
        click(R.id.logoutTextView)
        waitFor { latestDialog()?.isShowing == true }
        // In this confirm dialog, logging out sits on the negative button.
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitForDestination(R.id.authMenuFragment)
    }

    /**
     * Returns null when no dialog has been shown or when the latest dialog is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun waitForInner(id: Int) = waitFor {
        Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id == id
    }
}
