/*
 * Robolectric tests of the profile setup screen, which a member without a complete profile reaches
 * after signing up or logging in. The tests check what setup saves into member_profiles on
 * StandIn.server, its validation messages, its phone dial-code picker, its limit of three
 * designations and its recovery after a failed profile load. The @Before hook gives the device a
 * Malaysian SIM, and the saved phone "60123456789" depends on that. Helper methods drive the
 * picker screens: search expands the toolbar search and sets a query, tapRow polls the
 * RecyclerView for a row showing a title, and closeSearch and up leave a picker. pass advances the
 * paused main looper's clock so that posted and delayed work runs.
 */
package com.melvonix.sps.contractor.android.feature.profile.setup

import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.PhoneForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileSetupTest : AppTest() {

    /** The device has a Malaysian SIM, so the phone fields start on +60. */
    @Before
    fun malaysianSim() {
        // The TelephonyManager is taken from the application and shadowed, so the app sees a ready
        // SIM with country "my".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimCountryIso("my")
        }
    }

    @Test
    fun signUpVerifyAndCompleteTheProfileLandsOnMain() {
        val email = "6-job@member.example"
        launch()
        waitForDestination(R.id.authMenuFragment)
        click(R.id.registerButton)
        waitForDestination(R.id.authRegisterFragment)
        type(R.id.nameStringForm, "Sam Rigger")
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, "secret123")
        click(R.id.registerButton)
        waitForDestination(R.id.identityVerificationFragment)
        // The verification code is issued by the server after registration, so the test polls
        // until it exists before typing it.
        waitFor { StandIn.server.lastCode(email) != null }
        type(R.id.verificationCodeForm, StandIn.server.lastCode(email)!!)
        click(R.id.verifyButton)
        waitForDestination(R.id.profileSetupFragment)
        waitForLoadingToEnd()

        type(R.id.phone1StringForm, "123456789")
        type(R.id.cityResidenceStringForm, "Miri")
        type(R.id.profileNotesStringForm, "Offshore only")
        click(R.id.designationsLayout)
        waitForDestination(R.id.spsDesignationListFragment)
        // The partial query "dril" is enough to list the Driller row.
        search("dril")
        tapRow("Driller")
        closeSearch()
        up()
        waitForDestination(R.id.profileSetupFragment)
        click(R.id.nationalityLayout)
        waitForDestination(R.id.spsCountryListFragment)
        // The test waits until the toolbar shows the Nationality title before searching, so the
        // query goes into this list's search item.
        waitFor { pass(20); view<Toolbar>(R.id.toolbar).title == "Nationality" }
        search("malay")
        tapRow("Malaysia")
        // No up() is needed here: picking a country, and later an experience level, returns to
        // setup by itself, unlike the designation list.
        pass(300)
        waitForDestination(R.id.profileSetupFragment)
        click(R.id.experienceLevelLayout)
        waitForDestination(R.id.spsExperienceLevelListFragment)
        tapRow("2 to 5 years")
        pass(300)
        waitForDestination(R.id.profileSetupFragment)
        click(R.id.saveButton)
        // Each poll advances the looper, so the save request and the navigation it triggers can
        // finish.
        waitFor { pass(100); destination == R.id.mainFragment }

        val profile = StandIn.server.resources("member_profiles").single { it.optString("name") == "Sam Rigger" }
        // The nine typed digits get the +60 dial code and are saved as "60123456789", without the
        // plus sign.
        assertEquals("60123456789", profile.getString("phone1"))
        assertEquals("Miri", profile.getString("cityResidence"))
        assertEquals("Offshore only", profile.getString("profileNotes"))
        assertEquals("Malaysia", profile.getString("nationality"))
        assertEquals("2 to 5 years", profile.getString("experienceLevel"))
        assertEquals(1, profile.getInt("designationCount"))
    }

    @Test
    fun saveValidatesTheRequiredFieldsAndThePhoneRule() {
        val user = openSetupAsNewMember("6-rules@member.example")

        // Saving an empty form shows all five required-field messages at once.
        click(R.id.saveButton)
        val required = listOf("Name is required", "Designation is required", "Nationality is required",
            "Experience Level is required", "Phone Number is required.")
        assertTrue(visibleTexts().containsAll(required))

        type(R.id.phone1StringForm, "12345")
        click(R.id.saveButton)
        // Five digits after +60 fail the phone rule, while the nine-digit number below passes it.
        assertTrue(visibleTexts().contains("Invalid phone number (e.g. +6012345678)"))

        type(R.id.phone1StringForm, "123456789")
        click(R.id.saveButton)
        assertFalse(visibleTexts().any { it.startsWith("Invalid phone number") || it == "Phone Number is required." })

        // The other required fields are still empty, so save stays on setup, and the server
        // profile keeps a null name and no modifiedAt.
        assertEquals(R.id.profileSetupFragment, destination)
        val profile = StandIn.server.resources("member_profiles").single { it.getJSONObject("user").getString("id") == user }
        assertTrue(profile.isNull("name"))
        assertFalse(profile.has("modifiedAt"))
    }

    @Test
    fun aCountryPickedForThePhoneGivesItsDialCode() {
        openSetupAsNewMember("6-country@member.example")
        val phone = view<PhoneForm>(R.id.phone1StringForm)
        assertEquals("+60", view<TextView>(R.id.dialCodeTextView, phone).text.toString())

        // A press left of the number opens the country list.
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Countries are matched by the start of their label, which is the country name followed by
        // " (".
        val guyana = (0 until list.adapter.count).first { (list.adapter.getItem(it) as String).startsWith("Guyana (") }
        list.performItemClick(list, guyana, guyana.toLong())
        // Advancing the looper lets the item click update the dial-code text.
        pass(20)

        assertEquals("+592", view<TextView>(R.id.dialCodeTextView, phone).text.toString())
    }

    @Test
    @Config(qualifiers = "tr")
    fun atMostThreeDesignationsArePicked() {
        openSetupAsNewMember("6-three@member.example")
        click(R.id.designationsLayout)
        waitForDestination(R.id.spsDesignationListFragment)

        for (title in listOf("Driller", "Derrickman", "Roustabout", "Cook")) {
            // Typed in capitals on a Turkish device, the search still finds the title.
            search(title.uppercase(Locale.ROOT))
            tapRow(title)
        }
        // The fourth pick, Cook, is refused: the title reads 3/3 and the chips still hold only the
        // first three picks.
        assertEquals("Designations (3/3)", view<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Driller", "Derrickman", "Roustabout"), chips().map { it.text.toString() })

        // Removing the middle chip frees one of the three slots, which the title then shows as
        // 2/3.
        chips()[1].performCloseIconClick()
        waitFor { true }
        assertEquals("Designations (2/3)", view<Toolbar>(R.id.toolbar).title)
        search("Cook")
        tapRow("Cook")
        // A new pick is added at the end, so the chips stay in the order they were picked.
        assertEquals(listOf("Driller", "Roustabout", "Cook"), chips().map { it.text.toString() })
        closeSearch()
        up()
        waitForDestination(R.id.profileSetupFragment)
        // Back on setup, the picked designations are shown joined by ", " in the order they were
        // picked.
        waitFor { pass(20); visibleTexts().contains("Driller, Roustabout, Cook") }
    }

    @Test
    fun aFailedProfileLoadShowsTheErrorAndItsDismissLoadsAgain() {
        // completeProfile = false makes login route to setup instead of main.
        StandIn.server.createMember("6-offline@member.example", "secret123", completeProfile = false)
        launch()
        logIn("6-offline@member.example", "secret123")
        // One task at a time until the start screen hands over to setup, so the network goes down
        // before setup loads the profile.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (destination != R.id.profileSetupFragment) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // One task at a time, so the loop notices setup before it runs its load; sleeping
            // while idle gives background threads time to post their results.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        // The port is kept so the server comes back at the same address the app is using.
        val port = StandIn.server.port
        StandIn.server.stop()
        // finally restarts the server even if the error view never appears.
        try {
            view<TextView>(R.id.errorTextView)
        } finally {
            StandIn.server.start(port)
        }
        // Dismiss retries the load against the restarted server; the test passes once the setup
        // fragment has no child fragments left.
        click(R.id.dismissButton)
        val setup = activity.supportFragmentManager.findFragmentById(R.id.contractorContainer)!!.childFragmentManager.primaryNavigationFragment!!
        waitFor { setup.childFragmentManager.fragments.isEmpty() }
    }

    /** A member without a profile logs in and lands on setup once the profile has loaded; gives the user's id. */
    private fun openSetupAsNewMember(email: String): String {
        val user = StandIn.server.createMember(email, "secret123", completeProfile = false)
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.profileSetupFragment)
        waitForLoadingToEnd()
        return user
    }

    /**
     * idleFor moves the paused main looper's clock forward by millis and runs every task that
     * falls due.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only visible chips count, so chip views that are still in the group but hidden are ignored.
     */
    private fun chips(): List<Chip> = view<ChipGroup>(R.id.designationsChipGroup).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) as Chip }.filter { it.visibility == View.VISIBLE }
    }

    /** Opens the toolbar's search and types [text]. */
    private fun search(text: String) {
        // The search item appears only once the picker's menu is inflated, so the test waits for
        // it first.
        waitFor { view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search) != null }
        val item = view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(text, false)
        pass(50)
    }

    private fun closeSearch() {
        view<Toolbar>(R.id.toolbar).collapseActionView()
        pass(50)
    }

    /** Taps the list row that shows [title]. */
    private fun tapRow(title: String) {
        val list = view<RecyclerView>(R.id.recyclerView)
        // A local function re-reads the children on each call, because rows are bound again as the
        // filtered list updates.
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { visibleTexts(it).contains(title) }
        waitFor { pass(20); row() != null }
        row()!!.performClick()
        pass(20)
    }

    /** The toolbar's navigation (up) button. */
    private fun up() {
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitFor { true }
    }
}
