/*
 * Keeps a state machine's current state in LiveData so that lifecycle owners can observe changes.
 * The start state is pushed during construction and also serves as the fallback when the LiveData
 * holds nothing.
 */
package com.melvonix.firmament.statemachine

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

abstract class ObservableStateMachine<S : FSMState> constructor(
    private val startState: S
) : ViewModel(), FiniteStateMachine<S> {

    private val liveState: MutableLiveData<S> = MutableLiveData()

    override var state: S
        get() = liveState.value ?: startState
        set(newValue) {
            // Uses setValue, which LiveData only allows on the main thread, and which notifies
            // active observers of each assignment.
            liveState.value = newValue
        }

    init {
        liveState.value = startState
    }

    fun observe(owner: LifecycleOwner, observer: Observer<S>) {
        liveState.observe(owner, observer)
    }

    fun removeObserver(owner: LifecycleOwner) {
        // Removes every observer registered with this owner.
        liveState.removeObservers(owner)
    }
}
