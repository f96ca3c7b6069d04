/*
 * Models the password-reset request flow as a finite state machine. Each event acts only in one
 * source state and ignores every other, so repeated or late calls leave the state unchanged. Start
 * goes to Presenting, Presenting to Requesting or Completed, and Requesting to
 * ShowingResetPassword or ShowingError. ShowingError goes back to Presenting, and
 * ShowingResetPassword to Completed or Presenting. The request's outcome arrives through success
 * or fail from an asynchronous callback.
 */
package com.melvonix.sps.contractor.android.feature.auth.requestreset

import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestReset
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

class IdentityRequestResetStateMachine: ObservableStateMachine<IdentityRequestResetStateMachine.State>(
        startState = State.Start) {

    // MARK: - States

    sealed class State : FSMState {
        object Start : State()

        object Presenting : State()

        object Requesting : State()

        data class ShowingError(val error: Exception) : State()

        data class ShowingResetPassword(val identity: Identity) : State()

        data class Completed(val identity: Identity?) : State()
    }

    // MARK: - Events

    fun present() {
        when (this.state) {
            is State.Start -> {
                this.state = State.Presenting
            }
            else -> {}
        }
    }

    /**
     * A non-null identity completes the flow with it, while null returns to the form, which is
     * what the fragment sends from onStart.
     */
    fun back(identity: Identity?) {
        when (this.state) {
            is State.ShowingResetPassword -> {
                this.state = if (identity != null) {
                    State.Completed(identity)
                } else {
                    State.Presenting
                }
            }
            else -> {}
        }
    }

    fun requestReset(identity: Identity) {
        when (this.state) {
            is State.Presenting -> {
                // Requesting is set before the call, so a second tap while it runs finds a state
                // other than Presenting and is ignored.
                this.state = State.Requesting

                OMUniverse.shared().touch(identity)

                identity.requestReset { _, _, error ->
                    if (error != null) {
                        // A 404 from the API means no account exists for this identifier
                        val apiError = (error as? OMApiError)?.jsonApiErrors
                            ?.firstOrNull { it.status == 404 }

                        // Only a 404 becomes a message naming the identifier; any other status,
                        // for example a 500, goes to fail unchanged.
                        if (apiError != null) {
                            this.fail(Exception("Account with email \"${identity.identifier}\" does not exist. Please check and try again or register instead."))
                        } else {
                            this.fail(error)
                        }
                    } else {
                        this.success(identity)
                    }
                }
            }
            else -> {}
        }
    }

    fun success(identity: Identity) {
        when (this.state) {
            is State.Requesting -> {
                this.state = State.ShowingResetPassword(identity = identity)
            }
            else -> {}
        }
    }

    fun fail(error: Exception) {
        when (this.state) {
            is State.Requesting -> {
                this.state = State.ShowingError(error = error)
            }
            else -> {}
        }
    }

    fun retry() {
        when (this.state) {
            is State.ShowingError -> {
                this.state = State.Presenting
            }
            else -> {}
        }
    }

    fun dismiss() {
        when (this.state) {
            is State.Presenting -> {
                // Dismissing from the form completes without an identity.
                this.state = State.Completed(identity = null)
            }
            else -> {}
        }
    }
}
