/*
 * Drives a login screen through a sealed set of states. Each public method checks the current
 * state and returns without change when it is not the one it expects. The normal path is present()
 * from Start to Presenting, then login() to LoggingIn. The asynchronous login callback then routes
 * to success(), fail() or showVerification(), and each of these acts only while LoggingIn. From
 * Presenting, showPasswordReset() and dismiss() branch off. retry() goes back from ShowingError or
 * ShowingPasswordReset to Presenting, carrying the identity it is given.
 */
package com.melvonix.sps.contractor.android.feature.auth.login

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseError

class AuthLoginStateMachine : ObservableStateMachine<AuthLoginStateMachine.State>(State.Start) {

    /**
     * Most states carry the identity that led to them. ShowingVerification requires a non-null
     * one. Completed holds a null user only when dismiss() ended the flow; success() always passes
     * a real User.
     */
    sealed class State : FSMState {
        object Start : State()
        data class Presenting(val identity: Identity?) : State()
        object LoggingIn : State()
        data class ShowingError(val identity: Identity?, val error: Exception) : State()
        data class ShowingPasswordReset(val identity: Identity?) : State()
        data class ShowingVerification(val identity: Identity) : State()

        data class Completed(val user: User?) : State()
    }

    fun present() {
        if (state !is State.Start) { return }
        state = State.Presenting(null)
    }

    fun login(identity: Identity) {
        if (state !is State.Presenting) { return }

        // This is set before the call so the callback's guards in success, fail and
        // showVerification accept the result. A second login() while waiting is ignored because
        // the state is no longer Presenting.
        state = State.LoggingIn
        OMUniverse.shared().login(identity) { error ->
            when {
                error != null -> when (error) {
                    is OMUniverseError.AuthUnverifiedIdentity -> showVerification(identity)
                    is OMUniverseError.AuthInvalidIdentifierOrChallenge -> fail(identity, Exception("Incorrect log in email or password. Please try again."))
                    is OMUniverseError.AuthAccountSuspended -> fail(identity, Exception("Your account has been suspended."))
                    else -> fail(identity, error)
                }
                else -> {
                    val user = OMUniverse.shared().currentUser
                    // A callback with no error still fails unless a current user exists and is
                    // authenticated. For example, a null currentUser leads to the generic
                    // unknown-error message.
                    if (user != null && user.isAuthenticated) {
                        success(user.user)
                    } else {
                        fail(identity, Exception("Encountered an unknown error on login."))
                    }
                }
            }
        }
    }

    fun success(user: User) {
        // If we aren't in the login process, we don't care
        if (state !is State.LoggingIn) { return }

        state = State.Completed(user)
    }

    fun showVerification(identity: Identity) {
        // If we aren't in the login process, we don't care
        if (state !is State.LoggingIn) { return }

        OMUniverse.shared().touch(identity)
        state = State.ShowingVerification(identity)
    }

    fun fail(identity: Identity?, error: Exception) {
        // If we aren't in the login process, we don't care
        if (state !is State.LoggingIn) { return }

        state = State.ShowingError(identity, error)
    }

    fun showPasswordReset(identity: Identity?) {
        // A password reset can only be shown while presenting the login form
        if (state !is State.Presenting) { return }

        state = State.ShowingPasswordReset(identity)
    }

    /**
     * Any other state, including LoggingIn and Presenting, leaves the state unchanged.
     */
    fun retry(identity: Identity?) {
        when (state) {
            is State.ShowingError, is State.ShowingPasswordReset ->
                state = State.Presenting(identity)
            else -> {}
        }
    }

    fun dismiss() {
        // If we aren't in the login process, we don't care
        if (state !is State.Presenting) { return }

        state = State.Completed(null)
    }
}
