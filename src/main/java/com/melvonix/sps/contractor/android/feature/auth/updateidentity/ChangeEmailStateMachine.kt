/*
 * Runs the change-email flow for the signed-in user as states that its screen observes. refresh
 * reads the userpass and email identities from OMUniverse. updateEmail writes the new address into
 * both, saving the userpass identity first and the email identity only after that save succeeds.
 * Each transition checks the current state first, so a call made in the wrong state does nothing.
 */
package com.melvonix.sps.contractor.android.feature.auth.updateidentity

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.emailIdentity
import com.melvonix.firmament.identity.userpassIdentity
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.OMUniverse

/**
 * The machine begins in Start. refresh moves it to Presenting or ShowingError. updateEmail goes
 * through Updating to Completed or ShowingError. dismiss, or a retry without both identities,
 * leads to Completed(false).
 */
class ChangeEmailStateMachine : ObservableStateMachine<ChangeEmailStateMachine.State>(State.Start) {

    /**
     * Presenting and Updating always hold both identities. ShowingError may hold nulls, and retry
     * uses them to choose between the form and leaving.
     */
    sealed class State: FSMState {
        object Start                                                                     : State()
        object Loading                                                                   : State()
        data class Presenting(val userpassIdentity: Identity, val emailIdentity: Identity)  : State()
        data class Updating(val userpassIdentity: Identity, val emailIdentity: Identity)   : State()
        data class ShowingError(
            val error: Exception,
            val userpassIdentity: Identity?,
            val emailIdentity: Identity?
        )                                                                                                : State()
        data class Completed(val updated: Boolean)                                                           : State()
    }

    fun refresh() {
        if (state is State.Start) {
            val userpassIdentity = OMUniverse.shared().currentUser?.user?.userpassIdentity
            val emailIdentity = OMUniverse.shared().currentUser?.user?.emailIdentity
            // If either identity is missing, the error keeps whichever one was found. For example,
            // a user with only a userpass identity gets ShowingError(e, userpass, null), and retry
            // then yields Completed(false).
            if (userpassIdentity != null && emailIdentity != null) {
                setState(
                    State.Presenting(
                        userpassIdentity,
                        emailIdentity
                    )
                )
            } else {
                setState(
                    State.ShowingError(
                        Exception("Fatal error: User is missing userpass and/or email identities."),
                        userpassIdentity,
                        emailIdentity
                    )
                )
            }
        }
    }

    /**
     * Acts only from Presenting. The old address is read from the userpass identifier, the same
     * value the fragment puts in its form, and is kept so a failed first save can be undone.
     */
    fun updateEmail(newEmail: String) {
        (state as? State.Presenting)?.let { state ->
            val currentEmail = state.userpassIdentity.identifier
            // Moving to Updating before any save means a second tap or a dismiss does nothing
            // until a save callback sets the next state.
            setState(State.Updating(state.userpassIdentity, state.emailIdentity))

            state.userpassIdentity.identifier = newEmail
            OMUniverse.shared().touch(state.userpassIdentity)
            state.userpassIdentity.save { _, error ->
                if (error != null) {
                    // After a failed userpass save the old identifier is restored and touched
                    // again, and the email identity is left unchanged.
                    state.userpassIdentity.identifier = currentEmail
                    OMUniverse.shared().touch(state.userpassIdentity)
                    setState(
                        State.ShowingError(
                            error,
                            state.userpassIdentity,
                            state.emailIdentity
                        )
                    )
                } else {
                    state.emailIdentity.identifier = newEmail
                    OMUniverse.shared().touch(state.emailIdentity)
                    // A failure here comes after the userpass identity was saved with the new
                    // address. The error state still holds both identities, so retry returns to
                    // the form.
                    state.emailIdentity.save { _, error ->
                        if (error != null) {
                            setState(
                                State.ShowingError(
                                    error,
                                    state.userpassIdentity,
                                    state.emailIdentity
                                )
                            )
                        } else {
                            state.emailIdentity.identifier = newEmail
                            OMUniverse.shared().touch(state.emailIdentity)
                            success()
                        }
                    }
                }
            }
        }
    }

    fun success() {
        if (state is State.Updating) {
            setState(State.Completed(true))
        }
    }

    fun retry() {
        (state as? State.ShowingError)?.let {
            // Without both identities there is no form to return to, so the screen is left.
            if (it.userpassIdentity != null && it.emailIdentity != null) {
                setState(State.Presenting(it.userpassIdentity, it.emailIdentity))
            } else {
                setState(State.Completed(false))
            }
        }
    }

    fun dismiss() {
        // The toolbar's navigation click only takes effect while the form is shown. During
        // Updating or ShowingError it is ignored.
        if (state is State.Presenting) {
            setState(State.Completed(false))
        }
    }
}
