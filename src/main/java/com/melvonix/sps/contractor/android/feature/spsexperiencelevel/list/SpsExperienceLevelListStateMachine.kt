/*
 * Runs a screen that lists SpsExperienceLevel records through the states Start, Loading,
 * ShowingError, Presenting and Completed. refresh moves to Loading and starts one query. Its
 * callback goes to fail or success, and each of those acts only while the state is still Loading.
 * retry runs refresh again, but only from ShowingError. dismiss moves Presenting to Completed,
 * which refresh will not leave.
 */
package com.melvonix.sps.contractor.android.feature.spsexperiencelevel.list

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.sps.domain.model.SpsExperienceLevel

class SpsExperienceLevelListStateMachine : ObservableStateMachine<SpsExperienceLevelListStateMachine.State>(State.Start) {

    sealed class State : FSMState {

        object Start : State()

        object Loading : State()

        data class ShowingError(val error: Exception) : State()

        data class Presenting(val items: List<SpsExperienceLevel>) : State()

        object Completed : State()
    }

    fun back() {

    }

    fun refresh() {
        // Refresh only starts from Start, Presenting or ShowingError, so a second query is never
        // started while one is Loading, and nothing restarts from Completed.
        when (state) {
            is State.Start, is State.Presenting, is State.ShowingError -> state = State.Loading

            else -> return
        }

        // The query asks for every SpsExperienceLevel sorted ascending by slug, so Presenting gets
        // its items in slug order.
        val query = OMQuery(
            SpsExperienceLevel::class
        ).sort(
            SortDirection.Ascending(
                SpsExperienceLevel::slug
            )
        )

        query.execute { error ->
            if (error != null) {
                fail(error)
            } else {
                // toList copies the query's results into a new List, and Presenting keeps that
                // copy.
                success(query.resultObjects.toList())
            }
        }
    }

    private fun fail(error: Exception) {
        // The callback may arrive after the state has left Loading, and then its result is dropped
        // here rather than replacing that state.
        if (state != State.Loading) {
            return
        }

        state = State.ShowingError(error)
    }

    private fun success(items: List<SpsExperienceLevel>) {
        if (state != State.Loading) {
            return
        }

        state = State.Presenting(items)
    }

    fun retry() {
        // This narrows refresh, which would also start from Start or Presenting, so that retry
        // only works after an error.
        if (state !is State.ShowingError) {
            return
        }

        refresh()
    }

    fun dismiss() {
        if (state !is State.Presenting) {
            return
        }

        // Completed is final: none of refresh, retry or dismiss leaves it.
        state = State.Completed
    }
}
