package com.melvonix.sps.contractor.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.melvonix.StandIn
import com.melvonix.firmament.FrameworkTestSupport
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/**
 * Base of the app's job tests: the app starts as the host starts it (ContractorApplication, then
 * ContractorActivity), against the stand-in backend. Each test is a fresh process, so the
 * framework's singletons are dropped after it.
 */
abstract class AppTest {
    lateinit var activity: ContractorActivity

    @Before
    fun startBackend() {
        StandIn.server
    }

    @After
    fun endProcess() {
        FrameworkTestSupport.resetSingletons()
    }

    fun launch(): ContractorActivity =
        Robolectric.buildActivity(ContractorActivity::class.java).setup().get().also { activity = it }

    fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) = FrameworkTestSupport.waitFor(timeoutMillis, done)

    /** The outer graph's current destination. */
    val destination: Int?
        get() = Navigation.findNavController(activity, R.id.contractorContainer).currentDestination?.id

    fun waitForDestination(id: Int) = waitFor { destination == id }

    /** Every shown text of the window, in layout order. */
    fun visibleTexts(view: View = activity.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
