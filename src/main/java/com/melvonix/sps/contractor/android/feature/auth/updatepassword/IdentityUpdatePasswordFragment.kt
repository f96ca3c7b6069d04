/*
 * Drives a change-password screen: it inflates the form, forwards toolbar and button taps to a
 * retained IdentityUpdatePasswordStateMachine, and redraws itself on every state change. A submit
 * reads the form, finds the user's USERPASS identity, stores the current password on it as the
 * challenge and asks the machine to switch to the new one. Each state passes through onChanged,
 * which shows the form, a loader, an error with retry, or leaves the screen with or without a
 * confirmation dialog.
 */
package com.melvonix.sps.contractor.android.feature.auth.updatepassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.form.FormProtocol

import kotlinx.android.synthetic.main.fragment_identity_update_password.*

class IdentityUpdatePasswordFragment : BaseFragment(), Observer<IdentityUpdatePasswordStateMachine.State> {

    // Created on first access, normally in onStart; the same call registers this fragment as the
    // observer, with the fragment also passed as the lifecycle owner.
    private val stateMachine :IdentityUpdatePasswordStateMachine by lazy {
        ViewModelProviders.of(this).get(IdentityUpdatePasswordStateMachine::class.java).apply {
            observe(this@IdentityUpdatePasswordFragment, this@IdentityUpdatePasswordFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_identity_update_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.title = "Change Password"

        toolbar.setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        changePasswordButton.setOnClickListener {
            this.hideSoftInputKeyboard()
            updatePassword()
        }
    }

    override fun onStart() {
        super.onStart()
        // The view model survives configuration changes, so after a rotation the machine keeps its
        // state and only a fresh machine still in Start is presented.
        if (stateMachine.state is IdentityUpdatePasswordStateMachine.State.Start) {
            stateMachine.present()
        }
    }

    private fun updatePassword() {
        // An invalid form or a missing model, user or password identity ends the submit silently,
        // with no state change.
        if (!updatePasswordForm.isValid()) {
            return
        }

        val model = updatePasswordForm.model() ?: return
        val currentUser = OMUniverse.shared().currentUser ?: return
        // Takes the first identity whose wrapped object is an Identity of type USERPASS;
        // identities of any other type are skipped.
        val identity = currentUser.user?.identities?.firstOrNull { (it.actualObject as? Identity)?.identityType == Identity.IdentityType.USERPASS }?.actualObject as? Identity ?: return
        // The form's from value is the current password, sent as the challenge; to is the new
        // password handed to the machine.
        identity.challenge = model.from
        OMUniverse.shared().touch(identity)
        stateMachine.updatePassword(identity, model.to)
    }

    override fun onChanged(state: IdentityUpdatePasswordStateMachine.State) {
        val context = context ?: return
        this.popFragmentStack()

        when(state) {
            is IdentityUpdatePasswordStateMachine.State.Presenting -> {
                // On first presentation both values are null, so the fields start empty; after a
                // retry they are refilled with the challenge and new password kept in
                // ShowingError.
                updatePasswordForm.configure(FormProtocol.Change(state.identity?.challenge ?: "", state.newPassword ?: ""))
            }
            is IdentityUpdatePasswordStateMachine.State.Updating -> {
                this.showLoading()
            }
            is IdentityUpdatePasswordStateMachine.State.ShowingError -> {
                this.showError(state.error) {
                    stateMachine.retry()
                }
            }
            is IdentityUpdatePasswordStateMachine.State.Completed -> {
                // Only success() produces true; dismiss() produces false, which leaves without a
                // dialog.
                if (state.passwordUpdated) {
                    AlertDialog.Builder(context).apply {
                        setCancelable(false)
                        setTitle("Password Updated")
                        setMessage("Password changed successfully. Please login using your new password in your next login.")
                        setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            Navigation.findNavController(rootView).navigateUp()
                        }
                    }.show()
                } else {
                    Navigation.findNavController(requireView()).navigateUp()
                }
            }
            else -> {}
        }
    }
}
