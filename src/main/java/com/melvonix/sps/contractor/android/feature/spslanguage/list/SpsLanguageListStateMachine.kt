/*
 * Drives the loading of the language list through a sealed set of states: Start to Loading, then
 * Presenting or ShowingError, and Presenting to Completed on dismiss. Each call checks the current
 * state and does nothing in states where it does not apply.
 */
package com.melvonix.sps.contractor.android.feature.spslanguage.list

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.sps.domain.model.SpsLanguage

class SpsLanguageListStateMachine : ObservableStateMachine<SpsLanguageListStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()
        object Loading : State()
        data class ShowingError(val error: Exception) : State()
        data class Presenting(val items: List<SpsLanguage>) : State()
        object Completed : State()
    }

    fun refresh() {
        when (state) {
            is State.Start, is State.Presenting, is State.ShowingError -> {
                // Setting Loading before the query runs makes a second refresh during loading a
                // no-op.
                state = State.Loading
                val query = OMQuery(SpsLanguage::class)
                    .sort(SortDirection.Ascending(SpsLanguage::title))

                query.execute { error ->
                    when (error) {
                        // The result is only applied while the state is still Loading; otherwise
                        // it is dropped.
                        null -> success(query.resultObjects.toList())
                        else -> fail(error)
                    }
                }
            }

            else -> {}
        }
    }

    private fun success(items: List<SpsLanguage>) {
        when (state) {
            is State.Loading -> state = State.Presenting(items)
            else -> {}
        }
    }

    private fun fail(error: Exception) {
        when (state) {
            is State.Loading -> state = State.ShowingError(error)
            else -> {}
        }
    }

    fun retry() {
        when (state) {
            is State.ShowingError -> refresh()
            else -> {}
        }
    }

    /**
     * Completed is only reachable from Presenting, so dismissing while loading or after an error
     * does nothing.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> state = State.Completed
            else -> {}
        }
    }
}
