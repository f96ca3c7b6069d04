/*
 * Runs the availability menu as a state machine whose public methods are events. Each method
 * checks the current `state`, ignores the call if the state doesn't accept it, and otherwise
 * assigns a new state for observers of `ObservableStateMachine`. `refresh` loads the member
 * profile asynchronously into `Presenting` or `ShowingProfileError`. From `Presenting`, the date
 * picker and `updateAvailability` save the profile and return to `Presenting`, while a missing CV
 * detours through `ShowingMissingVitaError` and `LinkToUploadCV`. The profile travels inside each
 * state's payload, so later transitions take it from the current state rather than reloading it.
 */
package com.melvonix.sps.contractor.android.feature.home.availability

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.memberProfile
import java.util.Date

/**
 * Starts in `Start`, so `refresh` must be called before any other event has an effect.
 */
class AvailabilityMenuStateMachine : ObservableStateMachine<AvailabilityMenuStateMachine.State> (
    State.Start
) {
    // mutation
    fun refresh() {
        // Only `Start` and `Presenting` are accepted, so a call made while `Loading` is ignored
        // and a second load can't overlap the first.
        val currentState = state
        when (currentState) {
            is State.Start,
            is State.Presenting -> {
                // ^^^ Only allow transition from valid state. Otherwise, ignore.
            }
            else -> return
        }

        // `Loading` is set before the lookup, so a refresh from `Presenting` drops the shown
        // profile until the load finishes.
        this.state = State.Loading

        val currentUser = OMUniverse.shared().currentUser
        val memberProfile = currentUser?.user?.memberProfile
        // With no current user or no profile, the error carries a null profile, and that null
        // later makes `retry` reload through `refresh`.
        if (memberProfile == null) {
            this.state = State.ShowingProfileError(
                error = Exception("Fatal error: Current user is missing MemberProfile."),
                profile = null,
            )
        } else {
            // The load is asynchronous, so the state stays `Loading` until this callback assigns
            // the result.
            OMReference(memberProfile).load(MemberProfile.defaultIncludes) { loadedProfile, error ->
                when {
                    // Error: Failed to load MemberProfile.
                    loadedProfile == null -> {
                        // `loadedProfile` is always null in this branch, so `retry` from this
                        // error reloads rather than presenting. A generic exception is used when
                        // the loader reports no error.
                        this.state = State.ShowingProfileError(
                            error = error ?: Exception(
                                "Fatal error: Unable to load MemberProfile with ID \"${memberProfile.id}\"."
                            ),
                            profile = loadedProfile,
                        )
                    }

                    // Loaded successfully
                    else -> {
                        OMUniverse.shared().touch(loadedProfile, true)
                        this.state = State.Presenting(profile = loadedProfile)
                    }
                }
            }
        }
    }

    /**
     * Accepted only from the date picker or `Presenting`; the chosen date is discarded in any
     * other state.
     */
    fun updateAvailability(availableFrom: Date) {
        val currentState = state
        val profile = when (currentState) {
            is State.ShowingUnavailableUntilDatePicker -> currentState.profile
            is State.Presenting -> currentState.profile
            else -> return
        }

        // 1. Un-uploaded CV:
        //
        // - Display error
        // - Replace current workflow within ShowingMissingVitaError
        if (profile.curriculumVitae == null) {
            // Nothing is saved in this case, and the chosen date is lost.
            this.state = State.ShowingMissingVitaError(
                error = Exception(
                    "Looks like you haven't uploaded your CV yet. Please upload your CV so that employers can find you."
                ),
                profile = profile
            )
            return
        }

        // 2. Update properties:
        //
        // - Update availableFrom to reflect user selection
        // - Update availabilityLastUpdated to reflect now
        profile.availableFrom = availableFrom
        // The profile is changed in place before saving. If the save fails, the error state holds
        // this same edited object, so `retry` presents the unsaved values.
        profile.availabilityLastUpdated = Date()
        this.state = State.Loading
        OMUniverse.shared().touch(profile)
        profile.save { _, error ->
            if (error != null) {
                this.state = State.ShowingProfileError(
                    error = error,
                    profile = profile
                )

            } else {
                OMUniverse.shared().touch(profile, true)

                // This is the only place that sets `shouldRescheduleReminder` to true; every other
                // `Presenting` uses the default false.
                this.state = State.Presenting(
                    profile = profile,
                    shouldRescheduleReminder = true
                )
            }
        }
    }

    fun showUnavailableUntilPicker() {
        val currentState = state
        when (currentState) {
            is State.Presenting -> {
                // ^^^ Only allow transition from valid state. Otherwise, ignore.
            }
            else -> {
                // State transition conflicts current state, return now
                return
            }
        }

        // `currentState` is smart-cast to `Presenting` here because the `when` above returned for
        // every other state.
        val profile = currentState.profile

        // Un-uploaded CV:
        //
        // - Display error
        // - Replace current workflow within ShowingMissingVitaError
        if (profile.curriculumVitae == null) {
            this.state = State.ShowingMissingVitaError(
                error = Exception(
                    "Looks like you haven't uploaded your CV yet. Please upload your CV so that employers can find you."
                ),
                profile = profile
            )
            return
        }

        // The picker state accepts only `updateAvailability` and `back`.
        this.state = State.ShowingUnavailableUntilDatePicker(
            profile = profile
        )
    }

    fun showUploadCV() {
        val currentState = state
        when (currentState) {
            is State.ShowingMissingVitaError -> {
                // ^^^ Only allow transition from valid state. Otherwise, ignore.
            }
            else -> {
                // State transition conflicts current state, return now
                return
            }
        }

        // Reached only from the missing-CV error; `back` then returns from here to `Presenting`.
        this.state = State.LinkToUploadCV(currentState.profile)
    }

    fun retry() {
        val currentState = state
        when (currentState) {
            is State.ShowingProfileError -> {
                // ^^^ Only allow transition from valid state. Otherwise, ignore.
            }
            else -> {
                // State transition conflicts current state, return now
                return
            }
        }

        // A non-null profile only comes from a failed save in `updateAvailability`, so the profile
        // is presented again without reloading.
        val profile = currentState.profile
        when {
            // Retry in State.Presenting
            profile != null ->
                this.state = State.Presenting(profile)

            // Otherwise, reload by changing state to Start before calling this.refresh()
            else -> {
                // The state is reset to `Start` first because `refresh` ignores calls from
                // `ShowingProfileError`; without this, nothing would reload.
                this.state = State.Start
                refresh()
            }
        }
    }

    /**
     * `ShowingMissingVitaError` is not accepted here, so from that state only `showUploadCV` moves
     * on.
     */
    fun back() {
        val currentState = state
        val profile = when (currentState) {
            is State.LinkToUploadCV -> currentState.profile
            is State.ShowingUnavailableUntilDatePicker -> currentState.profile
            else -> {
                // State transition conflicts current state, return now
                return
            }
        }

        this.state = State.Presenting(
            profile = profile,
        )
    }

    fun dismiss() {
        val currentState = state
        when (currentState) {
            is State.Presenting -> {
                // ^^^ Only allow transition from valid state. Otherwise, ignore.
            }
            else -> {
                // State transition conflicts current state, return now
                return
            }
        }

        // No method accepts `Completed`, so this state is terminal.
        this.state = State.Completed
    }

    // state definitions
    sealed class State: FSMState {
        object Start: State()

        object Loading: State()

        /**
         * `shouldRescheduleReminder` marks a `Presenting` that follows a successful availability
         * save.
         */
        data class Presenting(
            val profile: MemberProfile,
            val shouldRescheduleReminder: Boolean = false,
        ): State()

        /**
         * `profile` is null when the profile never loaded, which tells `retry` to reload instead
         * of presenting.
         */
        data class ShowingProfileError(
            val error: Exception,
            val profile: MemberProfile?,
        ): State()

        data class ShowingMissingVitaError(
            val error: Exception,
            val profile: MemberProfile
        ): State()

        data class ShowingUnavailableUntilDatePicker(
            val profile: MemberProfile
        ): State()

        data class LinkToUploadCV(
            val profile: MemberProfile
        ): State()

        object Completed: State()
    }
}
