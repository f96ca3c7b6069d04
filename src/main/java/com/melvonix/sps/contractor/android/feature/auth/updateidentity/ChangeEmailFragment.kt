/*
 * Shows one email field, sends a valid lowercase address to ChangeEmailStateMachine and redraws
 * the screen from each state that machine emits. Clicks only call into the machine. All screen
 * changes happen in onChanged, which this fragment receives once the lazy property subscribes it.
 */
package com.melvonix.sps.contractor.android.feature.auth.updateidentity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.auth.EmailForm
import java.util.Locale

class ChangeEmailFragment : BaseFragment(), Observer<ChangeEmailStateMachine.State> {

    /**
     * ViewModelProviders keeps one instance per fragment across configuration changes. The first
     * access also calls observe with this fragment, so no state reaches onChanged until something
     * reads this property, which onStart does.
     */
    private val stateMachine: ChangeEmailStateMachine by lazy {
        val fsm = ViewModelProviders.of(this).get(ChangeEmailStateMachine::class.java)
        fsm.observe(this, this)
        return@lazy fsm
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            updateEmail()
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start is refreshed, so a restart after rotation keeps whatever
        // form, spinner or error was already shown.
        if (stateMachine.state is ChangeEmailStateMachine.State.Start) {
            stateMachine.refresh()
        }
    }

    private fun updateEmail() {
        hideSoftInputKeyboard()
        val email = requireView().findViewById<EmailForm>(R.id.emailForm).model()
        // Nothing is sent when the form has no model or fails its own check. Lowercasing with
        // Locale.ROOT gives the same result under every device locale.
        if (email != null && requireView().findViewById<EmailForm>(R.id.emailForm).isValid()) {
            stateMachine.updateEmail(email.lowercase(Locale.ROOT))
        }
    }

    override fun onChanged(state: ChangeEmailStateMachine.State?) {
        // States that arrive after the fragment has lost its context are dropped. For every other
        // state popFragmentStack runs before the new state is drawn.
        context ?: return
        popFragmentStack()

        when (state) {
            is ChangeEmailStateMachine.State.Start -> return
            is ChangeEmailStateMachine.State.Presenting ->
                requireView().findViewById<EmailForm>(R.id.emailForm).configure(state.userpassIdentity.identifier)
            is ChangeEmailStateMachine.State.Updating -> showLoading()
            is ChangeEmailStateMachine.State.ShowingError -> showError(state.error) { stateMachine.retry() }
            is ChangeEmailStateMachine.State.Completed -> {
                // A saved update, a dismissal and a retry without both identities end here and
                // leave the screen.
                Navigation.findNavController(requireView()).navigateUp()
            }
            else -> {}
        }
    }
}
