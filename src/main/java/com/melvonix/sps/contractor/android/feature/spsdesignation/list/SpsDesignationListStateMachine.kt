/*
 * Loads SpsDesignation records through an OMQuery and reports the result as observable states.
 * refresh sets Loading and starts the asynchronous query. Its callback goes to success or fail,
 * and each of these writes a state only while the machine is still in Loading. retry and dismiss
 * are guarded entry points that lead to refresh and to Completed.
 */
package com.melvonix.sps.contractor.android.feature.spsdesignation.list

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.sps.domain.model.SpsDesignation
import com.melvonix.sps.domain.model.categoryTitle

/**
 * Moves Start → Loading → Presenting or ShowingError, Presenting or ShowingError → Loading, and
 * Presenting → Completed; calls made from any other state are ignored.
 */
class SpsDesignationListStateMachine : ObservableStateMachine<SpsDesignationListStateMachine.State>(State.Start) {

    fun refresh() {
        if (state !is State.Start && state !is State.Presenting && state !is State.ShowingError) {
            return
        }

        state = State.Loading

        // Asks for each designation's category relation along with it, because the sort below
        // reads categoryTitle; at most 1000 rows are fetched.
        val query = OMQuery(SpsDesignation::class)
            .include(arrayOf(SpsDesignation::category))
            .limit(1000)
        query.execute { error ->
            if (error != null) {
                fail(error)
            } else {
                // Sorts by categoryTitle, then by title. For example, (B,a), (A,z), (A,b) becomes
                // (A,b), (A,z), (B,a).
                success(query.resultObjects
                    .sortedWith(compareBy({ it.categoryTitle }, { it.title }))
                    .toList()
                )
            }
        }
    }

    private fun success(items: List<SpsDesignation>) {
        // A result that arrives after the machine has left Loading is dropped instead of
        // overwriting the newer state.
        if (state is State.Loading) {
            state = State.Presenting(items)
        }
    }

    private fun fail(error: Exception) {
        if (state is State.Loading) {
            state = State.ShowingError(error)
        }
    }

    fun retry() {
        // Unlike refresh, which also runs from Start and Presenting, retry only acts after an
        // error.
        if (state is State.ShowingError) {
            refresh()
        }
    }

    fun dismiss() {
        if (state is State.Presenting) {
            state = State.Completed
        }
    }

    sealed class State : FSMState {
        object Start : State()
        object Loading : State()
        data class ShowingError(val error: Exception) : State()
        data class Presenting(val items: List<SpsDesignation>) : State()
        object Completed : State()
    }
}
