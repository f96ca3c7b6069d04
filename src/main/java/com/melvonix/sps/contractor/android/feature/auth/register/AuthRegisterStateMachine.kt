/*
 * Drives a registration screen through a small set of states that observers of the state machine
 * can watch. present() opens the form; register() signs up the identities asynchronously, then
 * saves any profile, then ends in Completed or ShowingVerification. Errors lead to ShowingError.
 * The finishing methods act only while the state is Registering, so a callback that arrives in any
 * other state changes nothing. back(), retry() and dismiss() let the user leave the error or
 * verification screens.
 */
package com.melvonix.sps.contractor.android.feature.auth.register

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseError
import com.melvonix.sps.contractor.android.view.auth.Registration

class AuthRegisterStateMachine : ObservableStateMachine<AuthRegisterStateMachine.State>(State.Start) {

    /**
     * A Completed state with a null user means the form was dismissed without registering.
     */
    sealed class State : FSMState {
        object Start : State()
        data class Presenting(val registration: Registration?) : State()
        object Registering : State()
        data class ShowingError(val registration: Registration?, val error: Exception) : State()
        data class ShowingVerification(val registration: Registration) : State()
        data class Completed(val user: User?) : State()
    }

    fun present() {
        if (state is State.Start) {
            state = State.Presenting(null)
        }
    }

    fun register(registration: Registration) {
        // Registering again is allowed from the form or from an error screen, but never while a
        // sign-up is already running.
        if (state is State.Presenting || state is State.ShowingError) {
            state = State.Registering

            OMUniverse.shared().signUp(registration.identities) { signUpError ->
                val emailIdentity = registration.identities.firstOrNull { it.identityType == Identity.IdentityType.EMAIL }

                // Both conditions must hold. A null error with no EMAIL identity falls to the else
                // branch and fails with "Unknown error".
                if (signUpError == null && emailIdentity != null) {
                    OMUniverse.shared().touch(registration.profile, true)

                    val profile = registration.profile
                    if (profile != null) {
                        // The save is asynchronous, so the outcome is decided inside its callback
                        // rather than here.
                        profile.save { _, err ->
                            err?.let {
                                fail(registration, it)
                            } ?: run {
                                // profile saved successfully, ensure current user has it
                                val currentUser = OMUniverse.shared().currentUser?.takeIf { it.isAuthenticated }?.user
                                if (currentUser != null) {
                                    // This replaces any existing profile list with a new one that
                                    // holds only the newly saved profile.
                                    currentUser.profiles = ArrayList()
                                    currentUser.profiles?.add(OMReference(registration.profile))
                                    OMUniverse.shared().touch(currentUser, true)
                                    success(currentUser)
                                } else {
                                    // The sign-up worked but no authenticated user exists yet, so
                                    // the flow waits for the user to verify.
                                    showVerification(registration)
                                }
                            }
                        }
                    } else {
                        // No profile to create, just check current user
                        val currentUser = OMUniverse.shared().currentUser?.takeIf { it.isAuthenticated }?.user
                        if (currentUser != null) {
                            success(currentUser)
                        } else {
                            showVerification(registration)
                        }
                    }
                } else {
                    // A taken identifier is turned into a readable message. Every other error is
                    // passed through unchanged.
                    if (signUpError is OMUniverseError.AuthIdentifierTaken) {
                        fail(registration, Exception("This email has been taken. Please use another email or login instead"))
                    } else {
                        fail(registration, signUpError ?: Exception("Unknown error"))
                    }
                }
            }
        }
    }

    fun success(user: User) {
        if (state is State.Registering) {
            state = State.Completed(user)
        }
    }

    fun showVerification(registration: Registration) {
        if (state is State.Registering) {
            // Each identity is handed to touch before the verification state is published.
            registration.identities.forEach { OMUniverse.shared().touch(it) }
            state = State.ShowingVerification(registration)
        }
    }

    fun fail(registration: Registration?, error: Exception) {
        if (state is State.Registering) {
            state = State.ShowingError(registration, error)
        }
    }

    /**
     * From an error or verification screen, this returns to the form and keeps the earlier
     * registration so it can be shown again. In any other state it does nothing.
     */
    fun back() {
        when (val currentState = state) {
            is State.ShowingError -> state = State.Presenting(currentState.registration)
            is State.ShowingVerification -> state = State.Presenting(currentState.registration)
            else -> {}
        }
    }

    /**
     * This is like back(), but it reacts only to ShowingError.
     */
    fun retry() {
        if (state is State.ShowingError) {
            val reg = (state as State.ShowingError).registration
            state = State.Presenting(reg)
        }
    }

    /**
     * Closing is not possible while Registering or after verification. The user must go back to
     * the form first.
     */
    fun dismiss() {
        if (state is State.Presenting || state is State.ShowingError) {
            state = State.Completed(null)
        }
    }
}
