/*
 * Tracks the settings menu flow as a small state machine whose state the fragment observes. Each
 * event method changes state only from particular states and otherwise does nothing, so stray or
 * repeated taps are ignored. Logout moves to LoggingOut at once, then to Completed(hasLoggedOut =
 * true) when the OMUniverse logout callback runs; dismiss completes with hasLoggedOut false.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.menu

import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.OMUniverse

class MemberProfileSettingsMenuStateMachine: ObservableStateMachine<MemberProfileSettingsMenuStateMachine.State>(State.Start) {

    /**
     * Entry point
     * */
    fun start() {
        if (state is State.Start) {
            setState(State.Presenting)
        }
    }

    fun changePassword() {
        if (state is State.Presenting) {
            setState(State.ShowingChangePassword)
        }
    }

    fun changeEmail() {
        if (state is State.Presenting) {
            setState(State.ShowingChangeEmail)
        }
    }

    fun logout() {
        // Allowed only from Presenting, so a second tap while LoggingOut starts no second logout.
        if (state is State.Presenting) {
            setState(State.LoggingOut)
            OMUniverse.shared().logout {
                setState(State.Completed(hasLoggedOut = true))
            }
        }
    }

    fun back() {
        // Either sub-screen returns to Presenting; the fragment's onStart calls this when the menu
        // is shown again.
        if (state is State.ShowingChangeEmail || state is State.ShowingChangePassword) {
            setState(State.Presenting)
        }
    }

    fun dismiss() {
        if (state is State.Presenting) {
            setState(State.Completed())
        }
    }

    sealed class State: FSMState {
        object Start: State()
        object Presenting: State()
        object ShowingChangePassword: State()
        object ShowingChangeEmail: State()
        object LoggingOut: State()

        data class Completed(val hasLoggedOut: Boolean = false): State()
    }
}
