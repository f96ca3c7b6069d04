/*
 * Holds the change-password flow as a finite state machine that observers watch. The usual path is
 * Start, Presenting, Updating, then Completed(true), or ShowingError, which retry returns to
 * Presenting; dismiss turns Presenting into Completed(false). Every public method checks the
 * current state first and does nothing when called out of turn.
 */
package com.melvonix.sps.contractor.android.feature.auth.updatepassword

import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.updateChallenge
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState

class IdentityUpdatePasswordStateMachine :
    ObservableStateMachine<IdentityUpdatePasswordStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start: State()
        data class Presenting(
            val identity: Identity?,
            val newPassword: String?
        ) : State()
        object Updating: State()
        /**
         * Keeps the identity and new password so retry can restore the form with the same values.
         */
        data class ShowingError(
            val error: Exception,
            val identity: Identity,
            val newPassword: String
        ) : State()
        data class Completed(val passwordUpdated: Boolean) : State()
    }

    fun present() {
        if (state != State.Start) {
            return
        }

        setState(
            State.Presenting(
               null,
               null
            )
        )
    }

    fun updatePassword(
        identity: Identity,
        newPassword: String
    ) {
        // Ignores a second submit while an update is already running.
        if (state !is State.Presenting) {
            return
        }

        setState(State.Updating)
        identity.updateChallenge(newPassword) { _, _, error ->
            error?.let { updateError ->
                val apiError = updateError as? OMApiError
                // An API error titled Invalid Current Challenge becomes a readable message about
                // the current password; any other error is shown as is.
                val invalidChallengeError = apiError?.jsonApiErrors?.firstOrNull { it.title == "Invalid Current Challenge" }
                val shownError = if (invalidChallengeError != null) Exception("Incorrect current password. Please check your current password and try again.") else updateError
                setState(
                   State.ShowingError(
                       shownError,
                       identity,
                       newPassword
                   )
                )
                return@updateChallenge
            }

            success()
        }
    }

    /**
     * Runs from the update callback; the Updating check keeps it from replacing any other state.
     */
    fun success() {
        if (state is State.Updating) {
            setState(
                State.Completed(true)
            )
        }
    }

    fun retry() {
        if (state is State.ShowingError) {
            (state as? State.ShowingError)?.let {
                setState(
                    State.Presenting(
                        it.identity,
                        it.newPassword
                    )
                )
            }
        }
    }

    fun dismiss() {
        if (state is State.Presenting) {
            setState(State.Completed(false))
        }
    }
}
