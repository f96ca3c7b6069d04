/*
 * Runs the reset flow as a state machine: Start, then Presenting, then Loading, ending in
 * Completed or ShowingError, and retry returns from ShowingError to Presenting. Each transition
 * method first checks the current state and does nothing in any other state, so repeated taps or
 * late callbacks cannot skip steps. The identity travels in each state so later states can rebuild
 * Presenting with it.
 */
package com.melvonix.sps.contractor.android.feature.auth.resetpassword

import com.melvonix.firmament.apiclient.JsonApiError
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestReset
import com.melvonix.firmament.identity.command.resetChallenge
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.OMUniverse

class IdentityResetPasswordStateMachine : ObservableStateMachine<IdentityResetPasswordStateMachine.State>(State.Start) {

    /**
     * Carrying the identity lets retry rebuild Presenting without the fragment passing it again.
     */
    sealed class State : FSMState {
        object Start                                          : State()
        data class Presenting   (val identity: Identity?)     : State()
        data class Loading      (val identity: Identity?    ) : State()
        data class ShowingError (val error: Exception, val identity: Identity?) : State()
        data class Completed    (val identity: Identity?    ) : State()
    }

    fun present(identity: Identity?) {
        if (state is State.Start) {
            setState(State.Presenting(identity))
        }
    }

    fun reset(identity: Identity) {
        if (state is State.Presenting) {
            setState(State.Loading(identity))

            OMUniverse.shared().touch(identity)
            // The callback ends in fail or success, both of which require Loading, so a result
            // arriving after the state has changed is ignored.
            identity.resetChallenge { _, _, error ->
                if (error != null) {
                    // A 404 from the server means the reset code was not accepted
                    val jsonApiError: JsonApiError? = (error as? OMApiError)?.jsonApiErrors?.find { it.status == 404 }
                    // Only a 404 entry gets the friendlier message; any other error, including an
                    // OMApiError without one, is passed on unchanged.
                    if (jsonApiError != null) {
                        fail(Exception("Reset Code appears to be incorrect. Please try again or request for a new reset code."))
                    } else {
                        fail(error)
                    }
                } else {
                    success(identity)
                }
            }
        }
    }

    fun requestResetCode(identity: Identity) {
        if (state is State.Presenting) {
            setState(State.Loading(identity))

            // On success this returns to Presenting, not Completed, so the user can then enter the
            // code; no Loading check is made here.
            identity.requestReset { _, _, e ->
                e?.let {
                    setState(State.ShowingError(it, identity))
                } ?: setState(State.Presenting(identity))
            }
        }
    }

    fun success(identity: Identity) {
        if (state is State.Loading) {
            setState(State.Completed(identity))
        }
    }

    fun fail(error: Exception) {
        (state as? State.Loading)?.let {
            setState(State.ShowingError(error, it.identity))
        }
    }

    fun retry() {
        (state as? State.ShowingError)?.let {
            setState(State.Presenting(it.identity))
        }
    }

    fun dismiss() {
        if (state is State.Presenting) {
            // Null identity marks a cancel; the fragment navigates up instead of showing the
            // success dialog.
            setState(State.Completed(null))
        }
    }

}
