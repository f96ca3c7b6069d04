/*
 * Drives a password-reset screen by sending button taps to IdentityResetPasswordStateMachine and
 * redrawing on every state it emits. The identity arrives as a UUID string in the navigation
 * arguments, is wrapped in an OMReference in onCreate, and its actualObject is handed to the state
 * machine in onStart. The state machine is built lazily on first use, which also subscribes this
 * fragment as its observer. onChanged then shows the form, a loading indicator, an error with
 * retry, or the finish step.
 */
package com.melvonix.sps.contractor.android.feature.auth.resetpassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.auth.resetpassword.IdentityResetPasswordStateMachine.State
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.auth.ResetPasswordForm
import com.melvonix.sps.contractor.android.view.common.enableAfterCountDown
import java.util.UUID

class IdentityResetPasswordFragment : BaseFragment(), Observer<IdentityResetPasswordStateMachine.State> {

    /**
     * Lazy, so the first access (in onStart or a listener) both creates the ViewModel scoped to
     * this fragment and subscribes this fragment, as owner and observer, to its states.
     */
    private val stateMachine: IdentityResetPasswordStateMachine by lazy {
        ViewModelProviders.of(this).get(IdentityResetPasswordStateMachine::class.java).also { vm ->
            vm.observe(this, this)
        }
    }

    /**
     * Stays null when there are no arguments or no identityReference; present then receives null
     * and requestResetCode sends nothing.
     */
    private var identity: OMReference<Identity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            val args = IdentityResetPasswordFragmentArgs.fromBundle(it)

            args.identityReference?.let { identityReference ->
                identity = OMReference(UUID.fromString(identityReference), Identity::class)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_identity_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // dismiss only acts from Presenting; it moves to Completed(null), which onChanged turns
        // into navigateUp.
        requireView()
            .findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { stateMachine.dismiss() }
        
        requireView().findViewById<Button>(R.id.resetPasswordButton)
            .setOnClickListener {
                changePassword()
            }

        requireView().findViewById<Button>(R.id.requestCodeButton)
            .setOnClickListener {
                requestResetCode()
            }
    }

    override fun onStart() {
        super.onStart()

        // A new ViewModel starts at Start and is presented once; on later starts only a
        // ShowingError is changed, back to Presenting, by retry, and any other state stays as it
        // is.
        if (stateMachine.state is IdentityResetPasswordStateMachine.State.Start) {
            stateMachine.present(identity?.actualObject)
        } else {
            stateMachine.retry()
        }
    }

    private fun changePassword() {
        // An invalid form returns here, so the keyboard stays open and no request is made.
        if(!requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm).isValid()) {
            return
        }

        hideSoftInputKeyboard()

        // A null model leaves the state unchanged.
        requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm).model()?.let {
            stateMachine.reset(it)
        }
    }

    override fun onChanged(state: State) {
        // States delivered while the fragment has no view are dropped.
        val view = this.view ?: return

        // Runs for every state, Start included, before that state's branch below.
        popFragmentStack()

        when(state) {
            is State.Start -> {}

            is State.Presenting -> {
                requireView().findViewById<ResetPasswordForm>(R.id.resetPasswordForm).configure(state.identity)
            }

            is State.Loading -> {
                showLoading()
            }

            is State.ShowingError -> {
                showError(state.error) {
                    stateMachine.retry()
                }
            }

            is State.Completed -> {
                // A non-null identity only comes from success after a reset; dismiss sets null,
                // which just goes back without the dialog.
                if (state.identity != null) {
                    AlertDialog.Builder(view.context)
                        .setCancelable(false)
                        .setTitle("Password Updated")
                        .setMessage("Password changed successfully. Please login using your new password in your next login.")
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()

                            val directions = IdentityResetPasswordFragmentDirections
                                .actionIdentityResetPasswordFragmentToAuthLoginFragment()
                            Navigation.findNavController(view).navigate(directions)
                        }
                        .show()
                } else {
                    Navigation.findNavController(view).navigateUp()
                }
            }
        }
    }

    private fun requestResetCode() {
        // The countdown starts before the null check below, so it also runs when no request is
        // sent.
        requireView().findViewById<Button>(R.id.requestCodeButton).enableAfterCountDown(30 ) { "Resend Code in $it" }
        identity?.actualObject?.let {
            // Ignored by the state machine unless it is in Presenting.
            stateMachine.requestResetCode(it)
        }
    }
}
