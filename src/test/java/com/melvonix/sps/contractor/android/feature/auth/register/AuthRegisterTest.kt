/*
 * Exercises the register screen against StandIn.server. A registration under the Turkish locale
 * stores a lowercased email and creates the expected identities and profile, and leads on to
 * verification. Going back from verification returns to the register screen, and its up button
 * then leads to the auth menu. A second test checks the field errors and the message for an email
 * already taken.
 */
package com.melvonix.sps.contractor.android.feature.auth.register

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AuthRegisterTest : AppTest() {
    /**
     * Waits for the register form itself after the destination changes, so typing starts only once
     * its fields show.
     */
    private fun openRegister() {
        launch()
        waitForDestination(R.id.authMenuFragment)
        click(R.id.registerButton)
        waitForDestination(R.id.authRegisterFragment)
        view<View>(R.id.registerForm)
    }

    /**
     * Finds the TextInputLayout inside the given form and returns its error, or null when none is
     * set.
     */
    private fun fieldError(formId: Int) = view<TextInputLayout>(R.id.textInputLayout, view(formId)).error?.toString()

    @Test
    @Config(qualifiers = "tr")
    fun registeringLeadsToTheVerificationScreen() {
        val email = "5-register-iris@member.example"
        openRegister()
        type(R.id.nameStringForm, "Rita Register")
        // A Turkish device lowercases the typed capitals as any other does.
        type(R.id.identifierForm, "5-Register-Iris@Member.Example")
        type(R.id.passwordForm, "secret1")
        click(R.id.registerButton)

        waitForDestination(R.id.identityVerificationFragment)
        assertTrue(visibleTexts().any { it.contains(email) })
        val identities = StandIn.server.resources("identities").filter { it.optString("identifier") == email }
        // One registration must create both a userpass and an email identity for the same
        // lowercased address.
        assertEquals(setOf("userpass", "email"), identities.map { it.getString("identityType") }.toSet())
        assertTrue(StandIn.server.resources("member_profiles").any { it.optString("name") == "Rita Register" })

        // Back from verification, the register screen works again: its up button leaves it.
        activity.onBackPressed()
        waitForDestination(R.id.authRegisterFragment)
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitForDestination(R.id.authMenuFragment)
    }

    @Test
    fun registerShowsFieldErrorsAndATakenEmail() {
        val taken = "5-taken@member.example"
        StandIn.server.createMember(taken, "secret1")
        openRegister()

        // Submitting the empty form must flag the name; errors on the other fields are not checked
        // at this step.
        click(R.id.registerButton)
        assertEquals("Name is required.", fieldError(R.id.nameStringForm))

        type(R.id.nameStringForm, "Tom Taken")
        type(R.id.identifierForm, "not-an-email")
        type(R.id.passwordForm, "12345")
        click(R.id.registerButton)
        assertEquals("Please enter a valid email address", fieldError(R.id.identifierForm))
        assertEquals("Minimum 6 characters", fieldError(R.id.passwordForm))

        // The name typed earlier stays in its field, so only the email and password are replaced
        // before the taken-email attempt.
        type(R.id.identifierForm, taken)
        type(R.id.passwordForm, "secret1")
        click(R.id.registerButton)
        assertEquals("This email has been taken. Please use another email or login instead", view<TextView>(R.id.errorTextView).text.toString())
        assertEquals(R.id.authRegisterFragment, destination)
    }
}
