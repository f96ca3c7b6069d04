/*
 * Shows the registration screen and drives it from a ViewModel-held AuthRegisterStateMachine,
 * which this fragment observes. The toolbar's navigation button and the register button call into
 * the machine. Each state it emits comes back through onChanged, which fills the form, shows
 * loading, shows an error with a retry, or navigates to the verification or start screen. onStart
 * presents the form on the first start and calls back on later starts, so a state left from an
 * earlier visit is not presented twice.
 */
package com.melvonix.sps.contractor.android.feature.auth.register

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
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.auth.PasswordForm
import com.melvonix.sps.contractor.android.view.auth.RegisterForm
import com.melvonix.sps.contractor.android.view.auth.UserpassIdentityForm

class AuthRegisterFragment : BaseFragment(), Observer<AuthRegisterStateMachine.State> {
    /**
     * The fragment is passed as both owner and observer on first access, so the first read of
     * stateMachine also hooks up onChanged. The machine comes from the fragment's ViewModel store,
     * so its state outlives the view.
     */
    private val stateMachine by lazy {
        ViewModelProviders
            .of(this)
            .get(AuthRegisterStateMachine::class.java)
            .apply { observe(this@AuthRegisterFragment, this@AuthRegisterFragment) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        // The password field sits inside the identity form, so it is looked up through that form
        // and not from the root view.
        requireView().findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
            .findViewById<PasswordForm>(R.id.passwordForm)
            .apply { helperText = "Minimum 6 characters" }

        requireView().findViewById<Button>(R.id.registerButton).setOnClickListener { register() }
    }

    override fun onStart() {
        super.onStart()

        // Only the first start presents the form; every later start, such as coming back from
        // the verification screen, calls back instead.
        if (stateMachine.state is AuthRegisterStateMachine.State.Start) {
            stateMachine.present()
        } else {
            stateMachine.back()
        }
    }

    private fun register() {
        // An invalid form stops here without a message from this method. A null model also does
        // nothing, so the machine only ever receives a built registration.
        if (!requireView().findViewById<RegisterForm>(R.id.registerForm).isValid()) {
            return
        }

        requireView().findViewById<RegisterForm>(R.id.registerForm).model()?.let { registration ->
            hideSoftInputKeyboard()
            stateMachine.register(registration)
        }
    }

    override fun onChanged(state: AuthRegisterStateMachine.State) {
        // States can arrive while there is no view, and then they are dropped. localView is kept
        // for navigation below.
        val localView = view ?: return
        popFragmentStack()

        when (state) {
            is AuthRegisterStateMachine.State.Start -> {/* Do nothing */}
            is AuthRegisterStateMachine.State.Presenting -> {
                requireView().findViewById<RegisterForm>(R.id.registerForm).configure(state.registration)
            }
            is AuthRegisterStateMachine.State.Registering -> showLoading()
            is AuthRegisterStateMachine.State.ShowingError -> showError(state.error) { stateMachine.retry() }
            is AuthRegisterStateMachine.State.ShowingVerification -> {
                // Takes the first identity, in list order, whose type is EMAIL or PHONE. Its id is
                // passed to the verification screen.
                val defaultIdentity = state.registration.identities.find {
                    listOf(Identity.IdentityType.EMAIL, Identity.IdentityType.PHONE)
                        .contains(it.identityType)
                }

                val navDirections = AuthRegisterFragmentDirections
                    .actionAuthRegisterFragmentToIdentityVerificationFragment(
                        defaultIdentity?.id.toString()
                    )

                Navigation.findNavController(localView).navigate(navDirections)
            }
            is AuthRegisterStateMachine.State.Completed -> {
                val navDirections = AuthRegisterFragmentDirections.actionAuthRegisterFragmentToStartFragment()

                Navigation.findNavController(localView).navigate(navDirections)
            }
        }
    }
}
