/*
 * Models an auth menu as a small state machine. It begins in Start, and present moves it to
 * Presenting. If the shared universe already holds an authenticated user, it completes at once
 * with that user. From Presenting, the login and register links move to their own states, back
 * returns to Presenting, and dismiss completes. Every method ignores calls made from any other
 * state, and no method leaves Completed.
 */
package com.melvonix.sps.contractor.android.feature.auth.menu

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse

class AuthMenuStateMachine : ObservableStateMachine<AuthMenuStateMachine.State>(State.Start) {
    sealed class State : FSMState {
        object Start : State()
        object Presenting : State()
        object LinkToLogin : State()
        object LinkToRegister : State()
        data class Completed(val user: User?) : State()
    }

    fun present() {
        if (this.state != State.Start) {
            return
        }

        state = State.Presenting
        // This check runs after the state is set to Presenting, because dismiss only acts from
        // Presenting; otherwise an already signed-in user would stay on the menu.
        if (OMUniverse.shared().currentUser?.isAuthenticated == true) {
            dismiss(OMUniverse.shared().currentUser?.user)
        }
    }

    fun showLogin() {
        if (state != State.Presenting) {
            return
        }

        state = State.LinkToLogin
    }

    fun showRegister() {
        if (state != State.Presenting) {
            return
        }

        state = State.LinkToRegister
    }

    fun back() {
        when (state) {
            is State.LinkToLogin,
            is State.LinkToRegister -> state = State.Presenting
            else -> return
        }
    }

    fun dismiss(user: User?) {
        if (state != State.Presenting) {
            return
        }

        state = State.Completed(user)
    }
}
