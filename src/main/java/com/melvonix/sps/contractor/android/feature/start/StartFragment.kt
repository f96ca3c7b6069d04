/*
 * Shows the start screen while a view-model state machine restores the session, loads
 * authentication and loads the profile, then moves on to the auth menu, profile setup or main
 * screen. The fragment observes the machine itself: reading the lazy stateMachine in onStart
 * creates the view model and registers the fragment, and every state it then publishes arrives in
 * onChanged. Each state first calls popFragmentStack and hides the progress bar. It then sets a
 * message, navigates, or shows an error whose dismissal calls back().
 */
package com.melvonix.sps.contractor.android.feature.start

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError

/*
 * StartFragment
 *
 */
class StartFragment: BaseFragment(), Observer<StartStateMachine.State> {

    // view models
    private val stateMachine: StartStateMachine by lazy {
        // The view model is scoped to this fragment, and on first access observe receives the
        // fragment as both the lifecycle owner and the observer.
        ViewModelProviders.of(this).get(StartStateMachine::class.java).also {
            it.observe(this, this)
        }
    }

    // lifecycle methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_start, container, false)

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start begins a session restore; any later state, as when this
        // fragment is started again, is stepped back with back() instead.
        if (stateMachine.state is StartStateMachine.State.Start) {
            stateMachine.restoreSession()
        }
        else {
            stateMachine.back()
        }
    }

    // Observer methods
    override fun onChanged(state: StartStateMachine.State?) {
        // States that arrive while there is no view are dropped, which keeps the requireView calls
        // below from throwing.
        view?.let { view->
            popFragmentStack()

            // Hidden for every state, so that only LoadingSession shows the spinner.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            when (state) {
                is StartStateMachine.State.Start -> {
                    // do nothing
                }
                is StartStateMachine.State.LoadingSession -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.messageTextView)?.text = "Initializing App..."
                }
                is StartStateMachine.State.LoadingAuthentication -> {
                    requireView().findViewById<TextView>(R.id.messageTextView)?.text = "Loading Authentication..."
                }
                is StartStateMachine.State.LinkToAuthMenu -> {
                    val action = StartFragmentDirections.actionStartFragmentToAuthMenuFragment()
                    Navigation.findNavController(view).navigate(action)
                }
                is StartStateMachine.State.LoadingProfile -> {
                    requireView().findViewById<TextView>(R.id.messageTextView)?.text = "Loading Profile..."
                }
                is StartStateMachine.State.LinkToProfileSetup -> {
                    // Passes null when the profile or its id is missing.
                    val action = StartFragmentDirections.actionStartFragmentToProfileSetupFragment(state.profile?.id?.toString())
                    Navigation.findNavController(view).navigate(action)
                }
                is StartStateMachine.State.LinkToMain -> {
                    val action = StartFragmentDirections.actionStartFragmentToMainFragment(state.hasPendingOffers)
                    Navigation.findNavController(view).navigate(action)
                }
                is StartStateMachine.State.ShowingError -> {
                    showError(state.error) {
                        stateMachine.back()
                    }
                }
                else -> {}
            }
        }
    }
}
