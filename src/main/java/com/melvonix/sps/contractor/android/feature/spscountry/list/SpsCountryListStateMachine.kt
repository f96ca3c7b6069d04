/*
 * Loads every SpsCountry record and tracks the result as a state that observers receive. The
 * normal flow is Start to Loading, then Presenting or ShowingError, and finally Presenting to
 * Completed on dismiss. Each public call checks the current state first and does nothing when the
 * call does not apply, so repeated or late calls are ignored.
 */
package com.melvonix.sps.contractor.android.feature.spscountry.list

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.sps.domain.model.SpsCountry

class SpsCountryListStateMachine : ObservableStateMachine<SpsCountryListStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()
        object Loading : State()
        data class ShowingError(val error: Exception) : State()
        data class Presenting(val items: List<SpsCountry>) : State()
        object Completed : State()
    }

    fun refresh() {
        // Ignored while Loading, so a pull-to-refresh during a load does not start a second query.
        // Results are sorted by title A to Z.
        if (state is State.Start || state is State.Presenting || state is State.ShowingError) {
            setState(State.Loading)

            val query = OMQuery(SpsCountry::class)
                .sort(SortDirection.Ascending(SpsCountry::title))
            // A non-null error means the query failed. Otherwise its result objects are copied
            // into a list.
            query.execute { error ->
                error?.let {
                    fail(it)
                } ?: run {
                    success(query.resultObjects.toList())
                }
            }
        }
    }

    /**
     * Drops a result that arrives after the machine has left Loading.
     */
    private fun success(items: List<SpsCountry>) {
        if (state is State.Loading) {
            setState(State.Presenting(items))
        }
    }

    /**
     * Like success, this only applies while Loading.
     */
    private fun fail(error: Exception) {
        if (state is State.Loading) {
            setState(State.ShowingError(error))
        }
    }

    /**
     * Restricts reloading to the error state, although refresh on its own would also accept Start
     * and Presenting.
     */
    fun retry() {
        if (state is State.ShowingError) {
            refresh()
        }
    }

    /**
     * Completed is terminal: no method leaves it, and refresh ignores it.
     */
    fun dismiss() {
        if (state is State.Presenting) {
            setState(State.Completed)
        }
    }
}
