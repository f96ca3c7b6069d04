/*
 * Drives the detail screen for a pending job offer through Start, Loading, Presenting,
 * ShowingError and Completed states. The load method shows the offer at once if its reference
 * already holds it, and otherwise loads it asynchronously. Accept and decline act only while
 * Presenting, pass through Loading, and end in Completed or ShowingError. Accepting also moves the
 * current user's profile availability forward and saves it. ShowingError keeps the offer when it
 * is known, so back can return to Presenting.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.detail

import com.melvonix.firmament.domain.endOfDay
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.accept
import com.melvonix.sps.domain.model.decline
import com.melvonix.sps.domain.model.memberProfile

import java.util.Date

class PendingSpsJobOfferDetailStateMachine : ObservableStateMachine<PendingSpsJobOfferDetailStateMachine.State>(State.Start) {
    sealed class State : FSMState {
        object Start : State()
        object Loading : State()
        /**
         * The item is null only when the offer itself failed to load, and back cannot leave such
         * an error.
         */
        data class ShowingError(val error: Exception, val item: SpsJobOffer?) : State()
        data class Presenting(val item: SpsJobOffer) : State()
        object Completed : State()
    }

    fun load(itemId: OMReference<SpsJobOffer>) {
        when (state) {
            // Calls made during Loading, ShowingError or Completed are ignored, while a call from
            // Presenting shows the offer again.
            State.Start, is State.Presenting -> {
                itemId.actualObject?.let {
                    this.state = State.Presenting(it)
                    return
                }

                this.state = State.Loading

                itemId.load { item, error ->
                    if (item != null) {
                        this.state = State.Presenting(item)
                    } else {
                        // If the load reports neither an item nor an error, a generic error naming
                        // the id is used.
                        this.state = State.ShowingError(error
                            ?: Exception("Unable to load Job Offer with ID \"${itemId.id}\"."), item)
                    }
                }
            }
            else -> {}
        }
    }

    fun acceptOffer() {
        (this.state as? State.Presenting)?.let {
            // The profile is checked before entering Loading, so a missing profile never starts
            // the accept request.
            val userProfile = OMUniverse.shared().currentUser?.user?.memberProfile
                ?: return run {
                    // Show error that user must have a profile to continue
                    this.state = State.ShowingError(Exception("Error: Profile required to accept offer but none is found."), it.item)
                }

            this.state = State.Loading

            it.item.accept { item, newValue, error ->
                // Refuse to handle if any error is found
                if (error != null) {
                    // The profile is left untouched when accepting fails.
                    this.state = State.ShowingError(error, it.item)
                    return@accept
                }

                // Retrieve availability date for new Job Offer
                val maxUnavailableDays = OMUniverse.shared().settingsWithKey("max_unavailable_days").firstOrNull()?.value?.toLongOrNull()
                    ?: 90L
                // Sets availability to the end of the day maxUnavailableDays from now; with the
                // default of 90 that is 90 × 86,400,000 = 7,776,000,000 ms ahead, and the Long
                // literals keep this product from overflowing Int.
                val calculatedAvailabilityFrom = Date(Date().time + 86400L * 1000L * maxUnavailableDays).endOfDay()

                userProfile.apply {
                    availableFrom = calculatedAvailabilityFrom
                    availabilityLastUpdated = Date()
                }.also {
                    OMUniverse.shared().touch(it)
                }.save { _, saveError ->
                    if (saveError != null) {
                        // At this point the offer has already been accepted, so back returns to an
                        // offer that was accepted even though the profile save failed.
                        this.state = State.ShowingError(saveError, it.item)
                        return@save
                    }

                    OMUniverse.shared().touch(userProfile, true)

                    this.state = State.Completed
                }
            }
        }
    }

    fun declineOffer() {
        (this.state as? State.Presenting)?.let {
            this.state = State.Loading

            it.item.decline { item, newValue, error ->
                if (error != null) {
                    this.state = State.ShowingError(error, it.item)
                    return@decline
                }

                this.state = State.Completed
            }
        }
    }

    fun back() {
        (this.state as? State.ShowingError)?.let {
            if (it.item != null) {
                // An error with no offer stays shown, because there is nothing to present.
                this.state = State.Presenting(it.item)
            }
        }
    }

    fun dismiss() {
        // Only Presenting can be dismissed, so a dismiss during Loading cannot cut off a pending
        // request.
        when (this.state) {
            is State.Presenting -> this.state = State.Completed
            else -> {}
        }
    }
}
