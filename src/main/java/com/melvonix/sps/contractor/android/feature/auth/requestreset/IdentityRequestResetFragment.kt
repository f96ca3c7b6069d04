/*
 * Drives the password-reset request screen by rendering the states of an
 * IdentityRequestResetStateMachine. It reads an optional identity reference from its arguments,
 * gets the machine scoped to itself, and subscribes as its observer. Toolbar and button taps
 * become machine events. Each state change reaches onChanged, which shows the form, a loading
 * indicator or an error, or navigates on or up.
 */
package com.melvonix.sps.contractor.android.feature.auth.requestreset

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.auth.ForgotPasswordForm

import java.util.UUID

class IdentityRequestResetFragment: BaseFragment(), Observer<IdentityRequestResetStateMachine.State> {

    // Factories

    private val stateMachine: IdentityRequestResetStateMachine by lazy {
        ViewModelProviders.of(this)[IdentityRequestResetStateMachine::class.java].also {
            it.observe(this, this)
        }
    }

    // Arguments

    private var identity: OMReference<Identity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is a UUID string, and UUID.fromString throws IllegalArgumentException if it
        // is malformed. Without the argument, identity stays null.
        this.arguments?.let {
            val args = IdentityRequestResetFragmentArgs.fromBundle(it)
            args.identityReference?.let {
                val uuid = UUID.fromString(it)
                this.identity = OMReference(uuid, Identity::class)
            }
        }
    }

    // View lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_identity_request_reset, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            this.stateMachine.dismiss()
        }

        view.findViewById<Button>(R.id.resetPasswordButton).setOnClickListener {
            this.requestReset()
        }
    }

    // Fragment lifecycle

    override fun onStart() {
        super.onStart()

        // Only a Start state is told to present. Any other state gets back(null), which the
        // machine acts on only in ShowingResetPassword: there it returns to Presenting when the
        // user comes back from the reset-password screen.
        when (this.stateMachine.state) {
            is IdentityRequestResetStateMachine.State.Start -> this.stateMachine.present()
            else -> this.stateMachine.back(null)
        }
    }

    override fun onChanged(state: IdentityRequestResetStateMachine.State) {
        // State changes that arrive while no view exists are dropped rather than rendered.
        val view = this.view ?: return

        popFragmentStack()

        when (state) {
            is IdentityRequestResetStateMachine.State.Start -> return

            is IdentityRequestResetStateMachine.State.Presenting -> {
                // The form is seeded with the identity from the arguments, or null when none was
                // given.
                requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).configure(identity?.actualObject)
            }

            is IdentityRequestResetStateMachine.State.Requesting -> {
                hideSoftInputKeyboard()
                showLoading()
            }

            is IdentityRequestResetStateMachine.State.ShowingError -> {
                // Dismissing the error calls retry, which moves ShowingError back to Presenting
                // and so shows the form again.
                showError(state.error,
                          dismissAction = { this.stateMachine.retry() })
            }

            is IdentityRequestResetStateMachine.State.ShowingResetPassword -> {
                // Only the identity's id, as a string, is passed to the reset-password
                // destination.
                val directions = IdentityRequestResetFragmentDirections
                    .actionIdentityRequestResetFragmentToIdentityResetPasswordFragment(
                        state.identity.id.toString()
                    )

                Navigation.findNavController(view).navigate(directions)
            }

            is IdentityRequestResetStateMachine.State.Completed -> {
                // Completed comes from dismiss on the toolbar or from back with an identity;
                // either way the screen is left by navigating up.
                Navigation.findNavController(requireView()).navigateUp()
            }
        }
    }

    // Commands

    private fun requestReset() {
        // An invalid form sends no event, and a null model() does nothing either, so the machine
        // stays in Presenting.
        if (!requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).isValid()) {
            return
        }

        requireView().findViewById<ForgotPasswordForm>(R.id.forgotPasswordForm).model()?.let { identity ->
            this.stateMachine.requestReset(identity)
        }
    }
}
