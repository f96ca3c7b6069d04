/*
 * Moves the profile detail screen through Start, Loading, Presenting, error, edit, settings and
 * completed states, and publishes each change to observers. refresh sets Loading and starts an
 * asynchronous load, whose callback ends in Presenting or ShowingError. showEdit and showSettings
 * branch only from Presenting, and back returns from either of them to Presenting. Every public
 * call checks the current state first and does nothing when its transition does not apply.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.detail

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.sps.domain.model.MemberProfile

class MemberProfileDetailStateMachine : ObservableStateMachine<MemberProfileDetailStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()
        data class Loading(val itemId: OMReference<MemberProfile>) : State()
        data class ShowingError(val error: Exception, val itemId: OMReference<MemberProfile>) : State()
        data class Presenting(val item: MemberProfile) : State()
        data class ShowingEdit(val item: MemberProfile) : State()
        data class ShowingSettings(val item: MemberProfile) : State()
        object Completed : State()
    }

    // Load the item from the backend.
    fun refresh(itemId: OMReference<MemberProfile>) = when (state) {
        is State.Start, is State.Presenting -> {
            // Loading is set before the load starts, so a second refresh during the fetch falls to
            // the else branch and is ignored.
            setState(State.Loading(itemId))
            itemId.load(include = MemberProfile.defaultIncludes) { memberProfile, error ->
                memberProfile?.let {
                    success(it)
                } ?: fail(error!!)
            }
        }
        else -> Unit
    }

    /**
     * The callback checks for Loading again, so a result that arrives after the state has moved on
     * is dropped.
     */
    private fun success(memberProfile: MemberProfile) = when (state) {
        is State.Loading -> setState(State.Presenting(memberProfile))
        else -> Unit
    }

    /**
     * The reference is copied from the Loading state, so the error state still records which
     * profile failed to load.
     */
    private fun fail(error: Exception) = when (val state = state) {
        is State.Loading -> setState(State.ShowingError(error = error, itemId = state.itemId))
        else -> Unit
    }

    fun showEdit() = when(val state = state) {
        is State.Presenting -> setState(State.ShowingEdit(state.item))
        else -> Unit
    }

    fun showSettings() = when (val state = state) {
        is State.Presenting -> setState(State.ShowingSettings(state.item))
        else -> Unit
    }

    fun back() = when (val state = state) {
        is State.ShowingEdit -> {
            // Prefers the object that a fresh reference to the edited item yields, and falls back
            // to the held copy.
            val item = OMReference(state.item).actualObject ?: state.item
            setState(State.Presenting(item))
            // Because the state is now Presenting, refresh accepts this call, moves to Loading and
            // fetches the profile again, so edits appear once the load completes.
            refresh(OMReference(state.item))
        }
        is State.ShowingSettings -> {
            // Refresh the UI.
            val item = OMReference(state.item).actualObject ?: state.item
            setState(State.Presenting(item))
        }
        else -> Unit
    }

    /**
     * Completed is reachable only from Presenting.
     */
    fun dismiss() = when (state) {
        is State.Presenting -> setState(State.Completed)
        else -> Unit
    }
}
