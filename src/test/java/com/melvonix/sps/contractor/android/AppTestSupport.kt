package com.melvonix.sps.contractor.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import com.melvonix.StandIn
import com.melvonix.firmament.FrameworkTestSupport
import com.melvonix.sps.contractor.android.feature.common.LoadingFragment
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's job tests: the app starts as the host starts it (ContractorApplication, then
 * ContractorActivity), against the stand-in backend. Each test is a fresh process, so the
 * framework's singletons are dropped after it.
 */
abstract class AppTest {
    lateinit var activity: ContractorActivity
    private val launched = mutableListOf<ActivityController<ContractorActivity>>()

    @Before
    fun startBackend() {
        StandIn.server
    }

    /** Destroys the test's screens too, so none of them hears a later test's broadcasts. */
    @After
    fun endProcess() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        FrameworkTestSupport.resetSingletons()
    }

    fun launch(): ContractorActivity =
        Robolectric.buildActivity(ContractorActivity::class.java).also { launched.add(it) }.setup().get().also { activity = it }

    fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) = FrameworkTestSupport.waitFor(timeoutMillis, done)

    /** The outer graph's current destination. */
    val destination: Int?
        get() = Navigation.findNavController(activity, R.id.contractorContainer).currentDestination?.id

    fun waitForDestination(id: Int) = waitFor { destination == id }

    /** The shown screen has sent its request: waits until its loading overlay is gone, i.e. the reply came back. */
    fun waitForLoadingToEnd() {
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.contractorContainer)!!.childFragmentManager.primaryNavigationFragment!!
        waitFor { screen.childFragmentManager.fragments.none { it is LoadingFragment } }
    }

    /** The view with [id] in the shown screen, once it shows (the window's last match, so an overlay wins). */
    fun <T : View> view(id: Int, root: View = activity.window.decorView): T {
        waitFor { views<T>(id, root).isNotEmpty() }
        return views<T>(id, root).last()
    }

    fun <T : View> views(id: Int, root: View = activity.window.decorView): List<T> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is ViewGroup -> listOfNotNull(root.takeIf { it.id == id } as T?) + (0 until root.childCount).flatMap { views<T>(id, root.getChildAt(it)) }
        root.id == id -> listOf(root as T)
        else -> emptyList()
    }

    fun click(id: Int) = view<View>(id).performClick().also { waitFor { true } }

    /** Types [text] into the edit text of the form with [formId]. */
    fun type(formId: Int, text: String) = view<EditText>(R.id.editText, view(formId)).setText(text)

    /** Logs in through the auth menu and the login screen, as a user would. */
    fun logIn(email: String, password: String) {
        if (destination != R.id.authMenuFragment) waitForDestination(R.id.authMenuFragment)
        click(R.id.loginButton)
        waitForDestination(R.id.authLoginFragment)
        type(R.id.identifierForm, email)
        type(R.id.passwordForm, password)
        click(R.id.loginButton)
    }

    /** Every shown text of the window, in layout order. */
    fun visibleTexts(view: View = activity.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
