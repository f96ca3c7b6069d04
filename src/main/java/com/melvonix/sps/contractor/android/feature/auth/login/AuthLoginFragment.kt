/*
 * Drives the login screen from the states of AuthLoginStateMachine, a view model that the fragment
 * observes. Buttons forward user actions to the machine, and onChanged turns each emitted state
 * into UI or navigation. The machine outlives view recreation, so onStart either presents from the
 * beginning or calls retry on the current state. A completed login may schedule the availability
 * reminder before moving to the start screen.
 */
package com.melvonix.sps.contractor.android.feature.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.utils.Reminder
import com.melvonix.sps.contractor.android.view.auth.UserpassIdentityForm
import com.melvonix.sps.domain.model.memberProfile
import com.google.android.material.button.MaterialButton

class AuthLoginFragment : BaseFragment(), Observer<AuthLoginStateMachine.State> {

    /**
     * Fetched lazily from the fragment's ViewModel scope and subscribed on first access, with the
     * fragment itself as lifecycle owner. First access happens in onStart at the latest.
     */
    private val stateMachine: AuthLoginStateMachine by lazy { ViewModelProviders.of(this).get(AuthLoginStateMachine::class.java).also { it.observe(this, this) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { stateMachine.dismiss() }
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
        requireView().findViewById<MaterialButton>(R.id.forgetPasswordButton).setOnClickListener { stateMachine.showPasswordReset(null) }
    }

    override fun onStart() {
        super.onStart()
        // A fresh machine begins in Start and is presented. Any other state means the screen came
        // back with a flow already under way, so retry is called with no identity.
        if (stateMachine.state is AuthLoginStateMachine.State.Start) {
            stateMachine.present()
        } else {
            stateMachine.retry(null)
        }
    }

    override fun onChanged(state: AuthLoginStateMachine.State?) {
        // States that arrive while no view exists are dropped.
        val view = view ?: return
        // Runs for every state, including unhandled ones, before that state's own UI is shown.
        popFragmentStack()
        when (state) {
            is AuthLoginStateMachine.State.Presenting -> {
                view.findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm).configure(state.identity)
            }
            is AuthLoginStateMachine.State.LoggingIn -> {
                showLoading()
            }
            is AuthLoginStateMachine.State.ShowingError -> {
                // The retry action passes the identity carried by the error state back to the
                // machine.
                showError(state.error) { stateMachine.retry(state.identity) }
            }
            is AuthLoginStateMachine.State.ShowingVerification -> {
                val controller = Navigation.findNavController(view)
                // The verification screen receives the identity id as a string argument.
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToIdentityVerificationFragment(state.identity.id.toString())
                controller.navigate(action)
            }
            is AuthLoginStateMachine.State.ShowingPasswordReset -> {
                val controller = Navigation.findNavController(view)
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToIdentityRequestResetFragment(null)
                controller.navigate(action)
            }
            is AuthLoginStateMachine.State.Completed -> {
                // The reminder is scheduled only when the member profile has
                // availabilityLastUpdated set. A missing user, profile or date skips it without
                // any message.
                OMUniverse.shared().currentUser?.user?.memberProfile?.takeIf { it.availabilityLastUpdated != null }?.let { Reminder.scheduleAvailabilityRepeating(requireContext(), it) }
                val controller = Navigation.findNavController(view)
                val action = AuthLoginFragmentDirections.actionAuthLoginFragmentToStartFragment()
                controller.navigate(action)
            }
            else -> {}
        }
    }

    private fun login() {
        // Invalid input stops here, and a valid form whose model() returns null also sends
        // nothing.
        if (requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm).isValid()) {
            requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm).model()?.also {
                // The keyboard is hidden before the state machine starts the login.
                hideSoftInputKeyboard()
                stateMachine.login(it)
            }
        }
    }
}
