/*
 * Shows the profile edit form and drives it from ProfileEditFormStateMachine. onStart moves the
 * machine out of Start. The save button hands the form's model to the machine, and onChanged
 * renders each state the machine emits. The view model is created and observed lazily on the first
 * access to stateMachine, which first happens in onStart.
 */
package com.melvonix.sps.contractor.android.feature.profile.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.form.ProfileForm

class ProfileEditFormFragment : Fragment(), Observer<ProfileEditFormStateMachine.State> {
    /**
     * Lazy, so the view model is only looked up once the fragment is in use. The same initialiser
     * subscribes this fragment, so observation starts on first access and is registered once per
     * fragment instance.
     */
    private val stateMachine by lazy {
        val viewModel = ViewModelProviders.of(this).get(ProfileEditFormStateMachine::class.java)
        viewModel.observe(this, this)
        viewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_profile_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveProfile()
        }

        requireView().findViewById<Button>(R.id.skipButton).setOnClickListener {
            Navigation.findNavController(view).navigateUp()
        }
    }

    override fun onStart() {
        super.onStart()
        // Guarded so that starting again after a stop does not present a second time; present()
        // also ignores calls outside Start.
        if (stateMachine.state is ProfileEditFormStateMachine.State.Start) {
            stateMachine.present()
        }
    }

    override fun onChanged(state: ProfileEditFormStateMachine.State?) {
        // States delivered while there is no view are dropped rather than rendered.
        val view = view ?: return
        // Called for every state, including Start, before that state is rendered.
        this.popFragmentStack()

        when (state) {
            ProfileEditFormStateMachine.State.Start -> {}
            is ProfileEditFormStateMachine.State.Presenting -> requireView().findViewById<ProfileForm>(R.id.profileForm).configure(state.profile)
            ProfileEditFormStateMachine.State.Loading -> this.showLoading()
            is ProfileEditFormStateMachine.State.ShowingError -> this.showError(state.error)
            is ProfileEditFormStateMachine.State.Completed -> {
                // Not cancelable, so the only way out is OK, which dismisses the dialog and
                // navigates up.
                AlertDialog.Builder(view.context)
                        .setTitle("Success")
                        .setMessage("Your profile has been updated.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            Navigation.findNavController(view).navigateUp()
                        }.show()
            }
            else -> {}
        }
    }

    private fun saveProfile() {
        // An invalid form returns here without touching the state machine.
        if (!requireView().findViewById<ProfileForm>(R.id.profileForm).isValid()) {
            return
        }

        val profile = requireView().findViewById<ProfileForm>(R.id.profileForm).model()
        this.hideSoftInputKeyboard()

        // The machine ignores this unless it is in Presenting, so taps made in other states have
        // no effect.
        stateMachine.saveProfile(profile)
    }

}
