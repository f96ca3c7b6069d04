/*
 * Holds the verification flow as a state machine that the fragment observes. Each method acts only
 * in the states it lists and otherwise does nothing. present moves Start or ResendingCode to
 * Presenting. verify starts from Presenting or ShowingError and resendVerificationCode starts only
 * from Presenting; the network callbacks of both finish through success, fail or present. retry
 * returns ShowingError to Presenting, and dismiss ends Presenting as Completed with no identity.
 */
package com.melvonix.sps.contractor.android.feature.auth.verify

import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestVerificationCode
import com.melvonix.firmament.identity.command.verify
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.OMUniverse

class IdentityVerificationStateMachine : ObservableStateMachine<IdentityVerificationStateMachine.State>(State.Start) {
    sealed class State : FSMState {
        object Start: State()
        object ResendingCode: State()
        data class Presenting(val identity: Identity?): State()
        object Verifying: State()
        data class ShowingError(val error: Exception): State()
        data class Completed(val identity: Identity?): State()
    }

    fun present(identity: Identity?) {
        when (state) {
            State.Start -> setState(State.Presenting(identity))
            // Reached from the resend callback once the code request succeeds.
            State.ResendingCode -> setState(State.Presenting(identity))
            else -> {}
        }
    }

    fun verify(identity: Identity) {
        when (state) {
            is State.Presenting, is State.ShowingError -> {
                setState(State.Verifying)
                OMUniverse.shared().touch(identity)
                identity.verify { _, _, error ->
                    if (error != null) {
                        // An OMApiError whose JSON:API error list has an entry titled "Identity
                        // Not Found" becomes an invalid-code message; any other error, including
                        // non-OMApiError exceptions, goes to fail unchanged.
                        val identityNotFoundError = (error as? OMApiError)?.jsonApiErrors?.firstOrNull {
                            it.title == "Identity Not Found"
                        }
                        if (identityNotFoundError != null) {
                            this.fail(Exception("Invalid verification code. Please check your verification code and try again."))
                        } else {
                            this.fail(error)
                        }
                    }
                    else {
                        this.success(identity)
                    }
                }
            }
            else -> {}
        }
    }

    fun resendVerificationCode(identity: Identity) {
        when (state) {
            is State.Presenting -> {
                // A second resend while ResendingCode or ShowingError falls to the else branch and
                // is ignored.
                setState(State.ResendingCode)
                identity.requestVerificationCode { _, _, error ->
                    if (error != null) {
                        this.fail(error)
                    }
                    else {
                        this.present(identity)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Accepts only Verifying, so a callback arriving after the state moved on has no effect.
     */
    fun success(identity: Identity) {
        when (state) {
            is State.Verifying -> {
                setState(State.Completed(identity))
            }
            else -> {}
        }
    }

    /**
     * Errors are recorded only while a request is in flight; in any other state they are dropped.
     */
    fun fail(error: Exception) {
        when (state) {
            is State.Verifying, is State.ResendingCode -> {
                setState(State.ShowingError(error))
            }
            else -> {}
        }
    }

    fun retry(identity: Identity?) {
        when (state) {
            is State.ShowingError -> setState(State.Presenting(identity))
            else -> {}
        }
    }

    /**
     * The fragment navigates the same way for any Completed, including this one with a null
     * identity.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> setState(State.Completed(null))
            else -> {}
        }
    }
}
