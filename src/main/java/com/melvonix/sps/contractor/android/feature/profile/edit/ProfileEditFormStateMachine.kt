/*
 * Models the profile edit flow as a state machine whose transitions fire only from an expected
 * state. present moves Start to Presenting with no profile. saveProfile moves Presenting through
 * Loading to Completed, carrying the given profile. fail moves Start to ShowingError. A call made
 * in any other state leaves the state unchanged.
 */
package com.melvonix.sps.contractor.android.feature.profile.edit

import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState

class ProfileEditFormStateMachine : ObservableStateMachine<ProfileEditFormStateMachine.State>(State.Start) {

    fun present() {
        if (state is State.Start) {
            setState(State.Presenting(null))
        }
    }

    fun saveProfile(profile: Profile?) {
        if (state is State.Presenting) {
            setState(State.Loading)

            // Completes at once; nothing is sent anywhere
            setState(State.Completed(profile))
        }
    }

    fun fail(error: Exception) {
        if (state is State.Start) {
            setState(State.ShowingError(error))
        }
    }

    sealed class State: FSMState {
        object Start: State()
        object Loading: State()
        data class Presenting(val profile: Profile?): State()
        data class ShowingError(val error: Exception): State()
        data class Completed(val profile: Profile?): State()
    }
}
