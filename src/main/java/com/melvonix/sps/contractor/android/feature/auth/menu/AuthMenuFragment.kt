/*
 * Shows a menu with a five-page walkthrough pager and circle indicator, login and register
 * buttons, a terms link and a version label. Button taps only call the AuthMenuStateMachine, which
 * is kept as a ViewModel scoped to this fragment and observed by it. onChanged turns the
 * LinkToLogin, LinkToRegister and Completed states into navigation actions. onStart drives the
 * machine: it calls present() while the machine is still in Start and back() on every later start.
 */
package com.melvonix.sps.contractor.android.feature.auth.menu

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.openUrl
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.walkthrough.Walkthrough
import com.melvonix.sps.contractor.android.feature.walkthrough.WalkthroughAdapter
import com.google.android.material.button.MaterialButton
import me.relex.circleindicator.CircleIndicator3

class AuthMenuFragment : BaseFragment(), Observer<AuthMenuStateMachine.State> {

    /**
     * ViewModelProviders.of(this) keeps one machine across configuration changes, but this lazy
     * block runs once per fragment object. So each recreated fragment passes itself to observe()
     * again on first access, which in the normal lifecycle is onStart.
     */
    private val stateMachine by lazy {
        ViewModelProviders.of(this).get(AuthMenuStateMachine::class.java).apply {
            observe(this@AuthMenuFragment, this@AuthMenuFragment)
        }
    }
    /**
     * The adapter is created with the fragment. onViewCreated attaches it to the pager and
     * replaces its items each time the view is created.
     */
    private val walkthroughAdapter = WalkthroughAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super.onViewCreated returns Unit, so also only runs the block after it. requireView()
        // returns the layout inflated in onCreateView, so the lookups below find their views.
        super.onViewCreated(view, savedInstanceState).also {
            // Walkthroughs
            requireView().findViewById<ViewPager2>(R.id.walkthroughViewPager)
                .adapter = walkthroughAdapter

            // The pages are rebuilt on every view creation. Array order is the order the pager and
            // indicator show them.
            val walkthroughs = arrayOf(
                Walkthrough(
                    icon = resources.getDrawable(R.drawable.ic_walkthrough_1),
                    title = "Our platform connects employers with on demand workers",
                    message = "We take away the headache of matching employers schedules with your availability and location."
                ),
                Walkthrough(
                    icon = resources.getDrawable(R.drawable.ic_walkthrough_2),
                    title = "Available Now",
                    message = "If you set your availability to now, employers may call to hire you immediately! Our availability feature speeds up the hiring process."
                ),
                Walkthrough(
                    icon = resources.getDrawable(R.drawable.ic_walkthrough_3),
                    title = "Manage your profile",
                    message = "Upload your CV easily via our platform so employers can match your qualifications and availability, to their job."
                ),
                Walkthrough(
                    icon = resources.getDrawable(R.drawable.ic_walkthrough_4),
                    title = "More job opportunities",
                    message = "A verified contractor with a complete profile and CV has a higher chance of being contacted by employers for work."
                ),
                Walkthrough(
                    icon = resources.getDrawable(R.drawable.ic_walkthrough_5),
                    title = "Ready to get started?",
                    message = "Create your profile and start your journey with us. Registering won't take longer than 5 minutes - we promise!"
                )
            )

            walkthroughAdapter.setItems(walkthroughs.toList())

            // Page Indicator
            requireView().findViewById<CircleIndicator3>(R.id.walkthroughPageIndicator)
                .setViewPager(requireView().findViewById<ViewPager2>(R.id.walkthroughViewPager))

            // Buttons
            requireView().findViewById<MaterialButton>(R.id.loginButton).setOnClickListener {
                // Taps only change state. Navigation follows in onChanged once the machine reports
                // LinkToLogin or LinkToRegister.
                stateMachine.showLogin()
            }
            requireView().findViewById<MaterialButton>(R.id.registerButton).setOnClickListener {
                stateMachine.showRegister()
            }

            // Terms and Condition
            setSpannableTermsAndConditionsText()
            requireView().findViewById<MaterialButton>(R.id.termsButton).setOnClickListener {
                // Uses the first setting stored under terms_url. When none exists or its value is
                // null, the tap does nothing.
                val termsUrl = OMUniverse.shared().settingsWithKey("terms_url").firstOrNull()?.value
                termsUrl?.let { this@AuthMenuFragment.openUrl(it) }
            }

            // Version Text
            requireView().findViewById<TextView>(R.id.versionTextView).text = "v2.2 #208"
        }
    }

    /**
     * Each span covers its own piece from 0 to that piece's length before appending, so offsets
     * need no adjustment. The builder carries the spans over, and BufferType.SPANNABLE keeps them
     * on the button. The first piece ends in a newline, which puts the underlined link phrase on
     * its own line.
     */
    private fun setSpannableTermsAndConditionsText() {
        val spannableStringBuilder = SpannableStringBuilder()

        val termsUsageSpannable = SpannableString("Usage of this app is subject to !Kontakte's\n")
        termsUsageSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorWhite1)), 0, termsUsageSpannable.length , 0)
        spannableStringBuilder.append(termsUsageSpannable)

        val termsOfSpannable = SpannableString("Terms of Service")
        termsOfSpannable.setSpan(UnderlineSpan(), 0, termsOfSpannable.length, 0)
        termsOfSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorWhite1)), 0, termsOfSpannable.length , 0)
        spannableStringBuilder.append(termsOfSpannable)

        requireView().findViewById<MaterialButton>(R.id.termsButton).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
    }

    override fun onStart() {
        super.onStart()

        // The machine outlives the view, so a start after returning to this screen finds it
        // already past Start.
        when (stateMachine.state) {
            is AuthMenuStateMachine.State.Start -> stateMachine.present()
            else -> stateMachine.back()
        }
    }

    override fun onChanged(state: AuthMenuStateMachine.State) {
        // A change delivered while no view exists is dropped, because navigation needs the view to
        // find the NavController. Otherwise popFragmentStack() runs for every state, including
        // Start and Presenting, before the branch below.
        val view = view ?: return
        this.popFragmentStack()
        when {
            state is AuthMenuStateMachine.State.Start -> { }
            state is AuthMenuStateMachine.State.Presenting -> { }
            // Only these three states navigate. Completed uses a global action to the start
            // destination rather than an action from this fragment.
            state is AuthMenuStateMachine.State.LinkToLogin ->
                Navigation.findNavController(view).navigate(AuthMenuFragmentDirections.actionAuthMenuFragmentToAuthLoginFragment())
            state is AuthMenuStateMachine.State.LinkToRegister ->
                Navigation.findNavController(view).navigate(AuthMenuFragmentDirections.actionAuthMenuFragmentToAuthRegisterFragment())
            state is AuthMenuStateMachine.State.Completed ->
                Navigation.findNavController(view).navigate(AuthMenuFragmentDirections.actionGlobalStartFragment())
            else -> { }
        }
    }
}
