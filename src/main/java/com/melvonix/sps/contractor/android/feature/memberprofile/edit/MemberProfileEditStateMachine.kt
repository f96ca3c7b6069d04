/*
 * Runs a member profile edit screen as a state machine. refresh loads the profile and presents a
 * copy parsed from JSON. The show methods open picker states from Presenting, the select methods
 * write the choice into the profile held by the picker state, and back returns to Presenting with
 * that profile. saveChanges moves to Saving and starts up to three asynchronous tasks counted by a
 * latch. A background thread waits for them, then reports the first error or dismisses. Every
 * public method first checks the current state and does nothing when it does not match, so calls
 * only take effect in the order the states allow.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.edit

import android.os.Handler

import com.melvonix.firmament.filestorage.upload
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.ProfilePhoto
import com.melvonix.sps.domain.model.SpsDesignation
import com.melvonix.sps.domain.model.updateDesignations

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

/**
 * Begins in State.Start, and refresh is the only method that acts from there.
 */
class MemberProfileEditStateMachine : ObservableStateMachine<MemberProfileEditStateMachine.State>(State.Start) {

    /**
     * Most states carry the profile being edited, so picker and confirmation states can hand it
     * back to Presenting without reloading.
     */
    sealed class State : FSMState {
        object Start : State()
        data class Loading(val itemId: OMReference<MemberProfile>) : State()
        /**
         * Keeps a reference rather than the object, and back resolves it with actualObject.
         */
        data class ShowingError(val error: Exception, val itemId: OMReference<MemberProfile>) : State()
        data class Presenting(val item: MemberProfile) : State()
        data class ShowingDesignationList(val designations: List<OMReference<SpsDesignation>>, val item: MemberProfile) : State()
        data class ShowingNationalityList(val nationality: String?, val item: MemberProfile) : State()
        data class ShowingCountryResidenceList(val country: String?, val item: MemberProfile) : State()
        data class ShowingLanguagesList(val languages: List<String>?, val item: MemberProfile) : State()
        data class ShowingExperienceList(val experienceLevel: String?, val item: MemberProfile) : State()
        data class ShowingDismissConfirmation(val item: MemberProfile) : State()
        data class Saving(val item: MemberProfile, val photo: ProfilePhoto?) : State()
        /**
         * item is null only when back leaves an error whose reference resolves to no object.
         */
        data class Completed(val item: MemberProfile?) : State()
    }

    /**
     * Acts only from Start or Presenting; from Presenting it reloads and replaces the profile on
     * screen with a fresh copy.
     */
    fun refresh(itemId: OMReference<MemberProfile>) {
        val state = this.state
        if (state is State.Start || state is State.Presenting) {
            setState(State.Loading(itemId))
            itemId.load(MemberProfile.defaultIncludes) { item, error ->
                if (item != null) {
                    OMUniverse.shared().touch(item, true)
                    // Present a copy parsed from JSON rather than the cached instance
                    val copy = try {
                        // dismiss later compares the edited profile with the one find returns, to
                        // decide whether to ask for confirmation.
                        OMObject.parse(item.toJson(), item::class)
                    } catch (e: DeserializationException) {
                        // On a parse failure the state moves from Loading to ShowingError with the
                        // same reference, and the null result skips success.
                        fail(e)
                        null
                    }
                    copy?.let { success(it) }
                }
                else {
                    // Assumes load always reports an error when item is null; otherwise the !!
                    // throws NullPointerException.
                    fail(error!!)
                }
            }
        }
    }

    /**
     * Applies only while still Loading; a result that arrives in any other state is dropped.
     */
    private fun success(memberProfile: MemberProfile) {
        val state = this.state

        if(state is State.Loading) {
            setState(State.Presenting(memberProfile))
        }
    }

    /**
     * Loading, Presenting and Saving map to ShowingError, wrapping the held profile in a new
     * reference where the state has no reference; errors in other states are ignored.
     */
    private fun fail(error: Exception) {
        val state = this.state

        if(state is State.Loading) {
            setState(State.ShowingError(error, state.itemId))
        }
        else if(state is State.Presenting) {
            setState(State.ShowingError(error, OMReference(state.item)))
        }
        else if(state is State.Saving) {
            setState(State.ShowingError(error, OMReference(state.item)))
        }
    }

    /**
     * The state's item is the passed profile when one is given, so edits made on screen before
     * opening the picker carry over. The list itself comes from the presented item.
     */
    fun showDesignationsList(profile: MemberProfile?) {
        val state = this.state
        if(state is State.Presenting) {
            // toList takes a snapshot, so later selections do not change the list the state opened
            // with.
            val designations = state.item.designations.toList()
            setState(State.ShowingDesignationList(designations, profile ?: state.item))
        }
    }

    fun selectDesignations(designations: List<OMReference<SpsDesignation>>?) {
        val state = this.state
        if(state is State.ShowingDesignationList) {
            val item = state.item
            // The old list is cleared in place before it is replaced, so a null selection leaves
            // the profile with an empty list rather than its previous designations.
            item.designations?.clear()
            if(designations != null) {
                item.designations = designations.toMutableList()
            }
            // The state keeps the designations from when the picker opened; only the item changes.
            setState(State.ShowingDesignationList(state.designations, item))
        }
    }

    fun showNationalityList(profile: MemberProfile?) {
        val state = this.state
        if(state is State.Presenting) {
            setState(State.ShowingNationalityList(state.item.nationality, profile ?: state.item))
        }
    }

    fun selectNationality(country: String?) {
        val state = this.state
        if(state is State.ShowingNationalityList) {
            val item = state.item
            item.nationality = country
            // state.item and item are the same object, so unlike the designation and language
            // pickers, this state's first field becomes the new selection.
            setState(State.ShowingNationalityList(state.item.nationality, item))
        }
    }

    fun showCountryResidenceList(profile: MemberProfile?) {
        val state = this.state
        if(state is State.Presenting) {
            setState(State.ShowingCountryResidenceList(state.item.countryResidence, profile ?: state.item))
        }
    }

    fun selectCountry(country: String?) {
        val state = this.state
        if(state is State.ShowingCountryResidenceList) {
            val item = state.item
            item.countryResidence = country
            setState(State.ShowingCountryResidenceList(state.item.countryResidence, item))
        }
    }

    fun showLanguagesList(profile: MemberProfile?) {
        val state = this.state
        if(state is State.Presenting) {
            // Snapshot of the languages at opening, kept unchanged while selectLanguages edits the
            // item's list.
            setState(State.ShowingLanguagesList(state.item.languages.toList(), profile ?: state.item))
        }
    }

    fun selectLanguages(languages: List<String>?) {
        val state = this.state
        if(state is State.ShowingLanguagesList) {
            val item = state.item

            // Replaces the contents in place; a null selection leaves an empty list.
            item.languages.clear()
            item.languages.addAll(languages ?: listOf())

            setState(State.ShowingLanguagesList(state.languages, item))
        }
    }

    fun showExperienceList(profile: MemberProfile?) {
        val state = this.state
        if(state is State.Presenting) {
            setState(State.ShowingExperienceList(state.item.experienceLevel, profile ?: state.item))
        }
    }

    fun selectExperienceLevel(experienceLevel: String?) {
        val state = this.state
        if(state is State.ShowingExperienceList) {
            // Writes directly into the held profile, which back then hands to Presenting.
            state.item.experienceLevel = experienceLevel
            setState(State.ShowingExperienceList(state.item.experienceLevel, state.item))
        }
    }

    /**
     * Acts only from Presenting, and saves the passed profile rather than the presented item.
     */
    fun saveChanges(profile: MemberProfile, profilePhoto: ProfilePhoto?) {
        val state = this.state
        if(state is State.Presenting) {
            setState(State.Saving(profile, profilePhoto))

            if(profilePhoto != null) {
                // The new photo is linked before the profile is touched, so the touched profile
                // points at it.
                profile.photo = OMReference(profilePhoto)
            }
            OMUniverse.shared().touch(profile)

            if(profilePhoto != null) {
                // The photo is cached and touched even without a uri, in which case no upload runs
                // and the latch counts only two tasks.
                OMUniverse.shared().cacheRaw(profilePhoto.id, profilePhoto.toJson())
                OMUniverse.shared().touch(profilePhoto)
            }

            // One count per pending task: photo upload (if any), profile save and designation update
            val taskCount = if(profilePhoto?.uri != null) 3 else 2

            val errors = mutableListOf<Exception>()
            // With a photo uri the latch starts at 3, otherwise at 2, and it reaches zero only
            // after every started callback has counted down.
            val countdown = CountDownLatch(taskCount)

            if(profilePhoto?.uri != null) {
                // Each callback counts down whether or not it failed, so one failing task does not
                // hold the latch until the timeout.
                profilePhoto.upload { _, _, error ->
                    if (error != null) {
                        errors.add(error)
                    }

                    countdown.countDown()
                }
            }
            profile.save { _, error ->
                if(error != null) {
                    errors.add(error)
                }

                countdown.countDown()
            }
            profile.updateDesignations { _, _, error ->
                if(error != null) {
                    errors.add(error)
                }

                countdown.countDown()
            }

            // Created on the calling thread so the error and the delayed dismiss below run on that
            // thread's looper rather than the background one.
            val handler = Handler()
            doAsync {
                // When the wait times out, execution continues with whatever errors have been
                // collected by then.
                countdown.await(5, TimeUnit.SECONDS)

                // Only the first collected error is reported; the rest are dropped. It is posted
                // back, since fail() sets the LiveData state, which needs the main thread.
                if(errors.isNotEmpty()) {
                    handler.post {
                        fail(errors.first())
                    }
                    return@doAsync
                }

                val currentUser = OMUniverse.shared().currentUser
                // Points the current user's profile at the saved profile; skipped when there is no
                // current user.
                currentUser?.user?.let { user ->
                    user.profile = OMReference(profile)
                }

                OMUniverse.shared().touch(profile, true)
                OMUniverse.shared().touch(OMUniverse.shared().currentUser?.user, true)

                // The state is still Saving at this point, so dismiss moves straight to Completed
                // with the saved profile.
                handler.postDelayed({
                    dismiss(profile)
                }, 500)
            }
        }
    }

    /**
     * Every picker and confirmation state returns to Presenting with its held profile; Start,
     * Loading, Presenting, Saving and Completed are ignored.
     */
    fun back() {
        val state = this.state
        if(state is State.ShowingError) {
            // If the reference resolves to no object, the screen ends in Completed(null) instead
            // of presenting.
            val actualObject = state.itemId.actualObject
            if (actualObject != null) {
                setState(State.Presenting(actualObject))
            } else {
                setState(State.Completed(null))
            }
        }
        else if(state is State.ShowingDesignationList) {
            setState(State.Presenting(state.item))
        }
        else if(state is State.ShowingNationalityList) {
            setState(State.Presenting(state.item))
        }
        else if(state is State.ShowingCountryResidenceList) {
            setState(State.Presenting(state.item))
        }
        else if(state is State.ShowingLanguagesList) {
            setState(State.Presenting(state.item))
        }
        else if(state is State.ShowingExperienceList) {
            setState(State.Presenting(state.item))
        }
        else if(state is State.ShowingDismissConfirmation) {
            setState(State.Presenting(state.item))
        }
    }

    /**
     * Holds the passed profile, so edits made on screen survive a back from the confirmation.
     */
    fun showDismissConfirmation(memberProfile: MemberProfile) {
        val state = this.state
        if(state is State.Presenting) {
            setState(State.ShowingDismissConfirmation(memberProfile))
        }
    }

    /**
     * From Presenting, a profile equal to the stored one completes at once and any other profile
     * asks for confirmation. A second dismiss from that confirmation completes. Saving completes
     * directly, which is the path saveChanges takes.
     */
    fun dismiss(memberProfile: MemberProfile) {
        val state = this.state
        if(state is State.Presenting) {
            val storedProfile = OMUniverse.shared().find(memberProfile.id, MemberProfile::class)
            if(storedProfile == memberProfile) {
                setState(State.Completed(memberProfile))
            }
            else {
                setState(State.ShowingDismissConfirmation(memberProfile))
            }
        }
        else if(state is State.Saving) {
            setState(State.Completed(memberProfile))
        }
        else if(state is State.ShowingDismissConfirmation) {
            setState(State.Completed(memberProfile))
        }
    }
}
