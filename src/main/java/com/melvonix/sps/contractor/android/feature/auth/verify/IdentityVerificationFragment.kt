/*
 * Shows a form for entering an identity verification code and drives it through
 * IdentityVerificationStateMachine. onCreate reads an optional identity reference from the
 * navigation arguments. onViewCreated hands that identity to the state machine and the form, and
 * wires the verify and request-code buttons. Taps call into the state machine, and every state it
 * publishes comes back through onChanged. onChanged updates the form, shows loading or an error
 * with retry, or navigates to the start screen.
 */
package com.melvonix.sps.contractor.android.feature.auth.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.melvonix.sps.contractor.android.view.auth.IdentityVerificationForm
import com.melvonix.sps.contractor.android.view.common.enableAfterCountDown
import java.util.UUID

class IdentityVerificationFragment : BaseFragment(), Observer<IdentityVerificationStateMachine.State> {
  /**
   * Stays null when no arguments or no identityReference were passed; every use goes through ?.,
   * so that case passes null to the form and machine and hides the request-code button.
   */
  private var identity: OMReference<Identity>? = null
  /**
   * The lazy delegate makes the observer registration happen once per fragment instance, on first
   * access in onViewCreated.
   */
  private val stateMachine: IdentityVerificationStateMachine by lazy {
    val stateMachine = ViewModelProviders.of(this)[IdentityVerificationStateMachine::class.java]
    stateMachine.observe(this, this)
    stateMachine
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let { arguments ->
      val args = IdentityVerificationFragmentArgs.fromBundle(arguments)
      args.identityReference?.let { reference ->
        val identityID = UUID.fromString(reference)
        identity = OMReference(identityID, Identity::class)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_identity_verification, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // present only acts from Start or ResendingCode, so on view recreation with the machine in
    // another state this call changes nothing.
    stateMachine.present(identity?.actualObject)
    val verificationForm = requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm)
    verificationForm.configure(identity?.actualObject)

    requireView().findViewById<Button>(R.id.verifyButton).setOnClickListener {
      verifyIdentity()
    }

    // With no identity the button gets no listener and is made INVISIBLE, which keeps its layout
    // space.
    identity?.actualObject?.let {
      requireView().findViewById<Button>(R.id.requestCodeButton).setOnClickListener {
        requestCode()
      }
    } ?: run {
      requireView().findViewById<Button>(R.id.requestCodeButton).visibility = View.INVISIBLE
    }
  }

  private fun verifyIdentity() {
    val verificationForm = requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm)
    if (!verificationForm.isValid()) {
      return
    }
    hideSoftInputKeyboard()
    // A null model from the form skips verification without any feedback.
    verificationForm.model()?.let { identity ->
      stateMachine.verify(identity)
    }
  }

  private fun requestCode() {
    identity?.actualObject?.let { identity ->
      hideSoftInputKeyboard()
      val requestCodeButton = requireView().findViewById<Button>(R.id.requestCodeButton)
      // Starts the button's countdown from 30, with the lambda building the label for each count,
      // before the resend is requested.
      requestCodeButton.enableAfterCountDown(30, { count ->
        "Resend Code In $count"
      })
      stateMachine.resendVerificationCode(identity)
    }
  }

  override fun onChanged(state: IdentityVerificationStateMachine.State) {
    // States that arrive while the fragment has no view are dropped.
    view?.let { view ->
      popFragmentStack()
      when (state) {
        is IdentityVerificationStateMachine.State.Start -> {
          // NOOP
        }
        is IdentityVerificationStateMachine.State.Presenting -> {
          val verificationForm = requireView().findViewById<IdentityVerificationForm>(R.id.identityVerificationForm)
          verificationForm.configure(state.identity)
        }
        is IdentityVerificationStateMachine.State.ResendingCode -> {
          showLoading()
        }
        is IdentityVerificationStateMachine.State.Verifying -> {
          showLoading()
        }
        is IdentityVerificationStateMachine.State.ShowingError -> {
          // Retry moves the machine from ShowingError back to Presenting with the fragment's
          // identity.
          showError(state.error) {
            stateMachine.retry(identity?.actualObject)
          }
        }
        is IdentityVerificationStateMachine.State.Completed -> {
          val action = IdentityVerificationFragmentDirections.actionIdentityVerificationFragmentToStartFragment()
          Navigation.findNavController(view).navigate(action)
        }
      }
    }
  }
}
