/*
 * Loads the job offers addressed to the current user's member profile and moves them through a
 * small set of screen states. refresh enters Loading and runs a query; its callback hands the
 * result to success or fail, which set Presenting or ShowingError. From Presenting,
 * showNextPendingOffer can focus on one open offer, back returns to the list and reloads it, and
 * dismiss ends in Completed.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.list

import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.FilterOperator
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.hasExpired
import com.melvonix.sps.domain.model.memberProfile
import java.util.Date

class SpsJobOfferListStateMachine : ObservableStateMachine<SpsJobOfferListStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()
        object Loading : State()
        data class ShowingError(val error: Exception) : State()
        data class Presenting(val items: List<SpsJobOffer>) : State()
        /**
         * Keeps the full list beside the focused offer so back can rebuild Presenting without a
         * new query.
         */
        data class ShowingPendingOffer(val item: SpsJobOffer, val items: List<SpsJobOffer>) : State()
        object Completed : State()
    }

    fun refresh() {
        // Only Start, Presenting or ShowingError may start a load, so calls made while a load is
        // running are ignored.
        if (state is State.Start || state is State.Presenting || state is State.ShowingError) {
            state = State.Loading

            // A missing user or member profile makes the profile!! below throw before the query runs.
            val profile = OMUniverse.shared().currentUser?.user?.memberProfile
            // The query excludes drafts, keeps offers for this profile with archiveAt after now or
            // unset, and sorts by offeredAt newest first.
            val query = OMQuery(SpsJobOffer::class)
                .include(arrayOf(SpsJobOffer::company, SpsJobOffer::sender))
                .filter(Filter(SpsJobOffer::offerStatus, FilterOperator.NotEquals(SpsJobOffer.OfferStatus.Draft)))
                .filter(
                    Filter(
                        SpsJobOffer::recipient,
                        FilterOperator.Equals(OMReference(profile!!))
                    )
                )
                .filter(
                    Filter(SpsJobOffer::archiveAt, FilterOperator.MoreThan(Date(), false)),
                    Filter(SpsJobOffer::archiveAt, FilterOperator.IsNull)
                )
                .sort(SortDirection.Descending(SpsJobOffer::offeredAt))
            // The callback receives null on success, so any non-null exception becomes
            // ShowingError.
            query.execute { exception ->
                when (exception) {
                    null -> {
                        success(query.resultObjects.toList())
                    }
                    else -> {
                        fail(exception)
                    }
                }
            }
        }
    }

    fun retry() {
        if (state is State.ShowingError) {
            // Narrower than refresh alone, which also accepts Start and Presenting.
            refresh()
        }
    }

    fun showNextPendingOffer() {
        when (val currentState = state) {
            is State.Presenting -> {
                // Picks the oldest open offer; one with no offeredAt sorts as now, so an offer
                // dated yesterday is tried before it.
                val item = currentState.items.sortedBy { it.offeredAt ?: Date() }
                    .firstOrNull { it.offerStatus == SpsJobOffer.OfferStatus.Offered && !it.hasExpired }

                // With no open, unexpired offer, the state stays Presenting.
                if (item != null) {
                    state = State.ShowingPendingOffer(item, currentState.items)
                }
            }
            else -> {}
        }
    }

    fun back() {
        when (val currentState = state) {
            is State.ShowingPendingOffer -> {
                // Re-resolve each offer to its current object, dropping those no longer available
                state = State.Presenting(currentState.items.mapNotNull { OMReference(it).actualObject })
                // Must follow the switch to Presenting, because refresh ignores
                // ShowingPendingOffer.
                refresh()
            }
            else -> {}
        }
    }

    fun dismiss() {
        when (state) {
            is State.Presenting -> {
                // No method in this class moves out of Completed, and refresh does not start from
                // it.
                state = State.Completed
            }
            else -> {}
        }
    }

    private fun success(items: List<SpsJobOffer>) {
        // A result counts only while the state is still Loading; otherwise it is dropped.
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
}
