/*
 * Shows the member settings menu, forwards its taps to MemberProfileSettingsMenuStateMachine as
 * events, and reacts to each state the machine publishes. onChanged turns each state into an
 * action: opening the change-email or change-password screen, showing a loading indicator during
 * logout, or leaving the menu. The machine comes from ViewModelProviders for this fragment, so its
 * state outlives the view, and onStart uses that state to tell a first display from a return from
 * a sub-screen. Logout needs a confirmation dialog, and a completed logout cancels stored
 * reminders before going to the start screen.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.MainFragmentDirections
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.openUrl
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.utils.Reminder
import com.melvonix.sps.contractor.android.utils.emailIntent
import kotlinx.android.synthetic.main.fragment_member_profile_settings_menu.view.*

class MemberProfileSettingsMenuFragment: BaseFragment(), Observer<MemberProfileSettingsMenuStateMachine.State> {

    // Created on first access, which also registers this fragment, as both lifecycle owner and
    // observer, for state changes; later accesses reuse the instance, so the observer is added
    // once per fragment instance.
    private val stateMachine: MemberProfileSettingsMenuStateMachine by lazy {
        ViewModelProviders.of(this).get(MemberProfileSettingsMenuStateMachine::class.java).apply {
            observe(this@MemberProfileSettingsMenuFragment, this@MemberProfileSettingsMenuFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_member_profile_settings_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().toolbar.title = "Settings"
        requireView().toolbar.setNavigationOnClickListener { stateMachine.dismiss() }

        requireView().versionTextView.text = "v2.2#208"

        requireView().changeEmailTextView.setOnClickListener { stateMachine.changeEmail() }

        requireView().changePasswordTextView.setOnClickListener { stateMachine.changePassword() }

        requireView().termsOfServiceTextView.setOnClickListener {
            // Uses the first setting with key terms_url; if there is none, or its value is null,
            // the tap does nothing.
            OMUniverse.shared().settingsWithKey("terms_url").firstOrNull()?.let { settings ->
                settings.value?.let { termsUrl ->
                    openUrl(termsUrl)
                }
            }
        }

        requireView().logoutTextView.setOnClickListener { confirmLogout() }

        /**
         * Adding in support email
         * */
        val supportEmail = OMUniverse.shared().settingsWithKey("support_email").firstOrNull()?.value ?: "contact@support.example"
        requireView().emailLinkTextView.text = supportEmail
        // The fallback address is used when no support_email setting exists or its value is null.
        // The tap reads the address back from the text view, so it always sends to whichever
        // address is shown.
        requireView().emailLinkTextView.setOnClickListener { context?.emailIntent(requireView().emailLinkTextView.text.toString(), "", "")?.let { startActivity(it) } }
    }

    override fun onStart() {
        super.onStart()

        // The first start moves Start to Presenting. A later start, such as returning from the
        // change-email or change-password screen, calls back(), which the machine ignores unless a
        // sub-screen state is current.
        if (stateMachine.state is MemberProfileSettingsMenuStateMachine.State.Start) {
            stateMachine.start()
        } else {
            stateMachine.back()
        }
    }

    override fun onChanged(state: MemberProfileSettingsMenuStateMachine.State?) {
        // Nothing happens while the fragment has no activity.
        activity?.let {

            // Runs for every state, Start and Presenting included, before the branch below.
            popFragmentStack()

            when (state) {
                is MemberProfileSettingsMenuStateMachine.State.Start, is MemberProfileSettingsMenuStateMachine.State.Presenting -> return
                is MemberProfileSettingsMenuStateMachine.State.ShowingChangeEmail -> Navigation.findNavController(requireView()).navigate(MemberProfileSettingsMenuFragmentDirections.actionMemberProfileSettingsMenuFragmentToChangeEmailFragment())
                is MemberProfileSettingsMenuStateMachine.State.ShowingChangePassword -> Navigation.findNavController(requireView()).navigate(MemberProfileSettingsMenuFragmentDirections.actionMemberProfileSettingsMenuFragmentToIdentityUpdatePasswordFragment())
                is MemberProfileSettingsMenuStateMachine.State.LoggingOut -> showLoading()
                is MemberProfileSettingsMenuStateMachine.State.Completed -> {
                    // A completed logout cancels reminders and navigates with the activity's
                    // contractorContainer controller to the start screen; a plain dismiss only
                    // navigates up from this menu.
                    if (state.hasLoggedOut) {
                        cancelReminders()
                        Navigation.findNavController(requireActivity(), R.id.contractorContainer).navigate(MainFragmentDirections.actionMainFragmentToStartFragment())
                    } else {
                        Navigation.findNavController(requireView()).navigateUp()
                    }
                }
                else -> {}
            }
        }
    }

    // Only the Log out button calls logout; the Cancel button just closes the dialog.
    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setMessage("Are you sure you want to log out?")
            .setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }.setNegativeButton("Log out") { dialog, _ ->
            stateMachine.logout()
            dialog.dismiss()
        }
            .show()
    }

    private fun cancelReminders() {
        // The expiry reminders go first: cancelAvailabilityReminder also clears the stored list
        // they are read from.
        Reminder.cancelAllJobOfferExpiryReminders(requireContext())
        Reminder.cancelAvailabilityReminder(requireContext())
    }
}
