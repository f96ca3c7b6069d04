/*
 * Runs Robolectric tests of the availability tab. They cover switching to unavailable until a date
 * from a bounded date picker and back, and how status text, colour and progress ring follow the
 * days since the last update. backOffice edits the member's stored profile under the server lock
 * and can first file a CV. pullToRefreshAfter applies such an edit and then calls the swipe
 * layout's refresh listener directly. storedProfile returns a copy of the profile, so the stored
 * values the app writes can be checked.
 */
package com.melvonix.sps.contractor.android.feature.home.availability

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Dates
import backend.ref
import backend.refId
import com.melvonix.StandIn
import com.melvonix.firmament.domain.endOfDay
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.CircularProgressView
import com.melvonix.sps.domain.formatted
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AvailabilityMenuFragmentTest : AppTest() {

    @Test
    fun switchesUnavailableUntilADateThenAvailableAgain() {
        val email = "8-unavailable@member.example"
        StandIn.server.createMember(email, "secret123")
        // Available since yesterday and updated yesterday, so the tab opens as Available.
        backOffice(email, withCv = true) { it.put("availableFrom", Dates.format(daysFromToday(-1))).put("availabilityLastUpdated", Dates.format(daysFromToday(-1))) }
        logInToAvailability(email)
        waitFor { status() == "Available" }

        click(R.id.availabilitySwitch)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // From tomorrow, for max_unavailable_days (90 in the stand-in's settings).
        val tomorrow = Date().startOfDay().time + DAY
        assertEquals(tomorrow, picker.datePicker.minDate)
        assertEquals(tomorrow + 90 * DAY, picker.datePicker.maxDate)
        val until = daysFromToday(3)
        val day = Calendar.getInstance().apply { time = until }
        // Calendar's zero-based month is passed straight to updateDate, which takes the same
        // numbering.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { status() == "Not Available" }
        assertEquals("until ${until.formatted()}", text(R.id.lastUpdatedTextView))
        // Unavailable until a date is stored as availableFrom at that day's end, and an alarm is
        // scheduled.
        waitFor { storedProfile(email).optString("availableFrom") == Dates.format(until.endOfDay()) }
        assertNotNull(shadowOf(alarmManager()).nextScheduledAlarm)

        click(R.id.availabilitySwitch)
        waitFor { status() == "Available" }
        assertEquals("updated today", text(R.id.lastUpdatedTextView))
        // Switching back stores availableFrom as the start of today.
        waitFor { storedProfile(email).optString("availableFrom") == Dates.format(Date().startOfDay()) }
    }

    @Test
    fun availabilityAndFreshnessFollowTheSettings() {
        val email = "8-freshness@member.example"
        StandIn.server.createMember(email, "secret123")
        backOffice(email, withCv = true) {
            it.put("availableFrom", Dates.format(Date().startOfDay())).put("availabilityLastUpdated", Dates.format(daysFromToday(-3)))
        }
        logInToAvailability(email)

        // days_before_warning 4 and days_before_stale 7 in the stand-in's settings.
        waitFor { status() == "Available" }
        // Three days is under days_before_warning (4), so the state is positive with the ring at
        // 57. Four days gives warning at 43, and seven reaches days_before_stale with negative at
        // 3.
        assertFreshness(R.color.colorStatePositive, 57, "last updated 3 days ago")

        pullToRefreshAfter(email) { it.put("availabilityLastUpdated", Dates.format(daysFromToday(-4))) }
        waitFor { text(R.id.lastUpdatedTextView) == "last updated 4 days ago" }
        assertFreshness(R.color.colorStateWarning, 43, "last updated 4 days ago")
        assertTrue(text(R.id.freshnessMessageTextView).startsWith("Orange means"))

        pullToRefreshAfter(email) { it.put("availabilityLastUpdated", Dates.format(daysFromToday(-7))) }
        waitFor { text(R.id.lastUpdatedTextView) == "last updated 7 days ago" }
        assertFreshness(R.color.colorStateNegative, 3, "last updated 7 days ago")

        // An availableFrom of tomorrow means Not Available, and the ring drops to 0.
        pullToRefreshAfter(email) { it.put("availableFrom", Dates.format(daysFromToday(1))) }
        waitFor { status() == "Not Available" }
        assertEquals(0, view<CircularProgressView>(R.id.availabilityProgressView).progress)

        // The refresh button re-confirms: available from today, updated today.
        pullToRefreshAfter(email) { it.put("availableFrom", Dates.format(Date().startOfDay())) }
        waitFor { status() == "Available" }
        // The refresh button re-confirms availability, so the text becomes "updated today", the
        // colour positive and the ring full.
        click(R.id.refreshAvailabilityButton)
        waitFor { text(R.id.lastUpdatedTextView) == "updated today" }
        assertFreshness(R.color.colorStatePositive, 100, "updated today")
    }

    private fun logInToAvailability(email: String) {
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)
        waitFor { innerDestination() == R.id.availabilityMenuFragment }
    }

    private fun innerDestination() = Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id

    private fun status() = text(R.id.availabilityStatusTextView)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Status text and ring share one colour, checked against the resolved colour resource, along
     * with the ring's progress and the last-updated text.
     */
    private fun assertFreshness(colour: Int, progress: Int, lastUpdated: String) {
        val expected = ContextCompat.getColor(activity, colour)
        assertEquals(lastUpdated, text(R.id.lastUpdatedTextView))
        assertEquals(expected, view<TextView>(R.id.availabilityStatusTextView).currentTextColor)
        val ring = view<CircularProgressView>(R.id.availabilityProgressView)
        assertEquals(expected, ring.progressColor)
        assertEquals(progress, ring.progress)
    }

    /** The back office changes the stored profile, then the member pulls the screen down. */
    private fun pullToRefreshAfter(email: String, change: (JSONObject) -> Unit) {
        backOffice(email, withCv = false, change = change)
        val layout = view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // mListener is private, so it is read by reflection and onRefresh is called as a pull
        // would call it. A rename of that field breaks this helper.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms in a day.
     */
    private val DAY = 24 * 60 * 60 * 1000L

    private fun alarmManager() = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Keeps the current time of day, so daysFromToday(-1) is yesterday at this hour.
     */
    private fun daysFromToday(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time

    private fun storedProfile(email: String): JSONObject = with(StandIn.server) {
        // The profile is round-tripped through its JSON text, so assertions read a snapshot rather
        // than the object the server may change.
        synchronized(lock) { store.all("member_profiles").first { refId(it.opt("user")) == userIdOf(email) }.let { JSONObject(it.toString()) } }
    }

    /** Acts on the member's stored profile as the back office would; [withCv] first files a CV for them. */
    private fun backOffice(email: String, withCv: Boolean, change: (JSONObject) -> Unit) = with(StandIn.server) {
        synchronized(lock) {
            val userId = userIdOf(email)
            // The profile whose user reference matches the member's id.
            val profile = store.all("member_profiles").first { refId(it.opt("user")) == userId }
            if (withCv) {
                // The CV record points to the profile, and the profile's curriculumVitae points
                // back to the CV.
                val cv = JSONObject().put("id", UUID.randomUUID().toString()).put("type", "sps_vita").put("title", "cv.pdf")
                    .put("createdAt", Dates.now()).put("permissions", 755).put("ownerUuid", userId).put("contractor", ref(profile.getString("id"), "member_profile"))
                store.put("sps_vitas", cv)
                profile.put("curriculumVitae", ref(cv.getString("id"), "sps_vita"))
            }
            // The change edits the stored object in place while the lock is still held.
            change(profile)
        }
    }
}
