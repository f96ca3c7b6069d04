/*
 * Drives a CV menu screen as a state machine over the current user's member profile and its
 * optional CV. start() enters Presenting, and from there the user can open the file picker, open
 * the CV form, view the CV, refresh, or finish in Completed. Every transition method checks the
 * current state first and does nothing when that state does not match. Each state carries the
 * profile, so back() and refresh() can rebuild Presenting without going back to the universe's
 * current user.
 */
package com.melvonix.sps.contractor.android.feature.cv.menu

import android.net.Uri

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.SpsVita
import com.melvonix.sps.domain.model.memberProfile

class SpsVitaMenuStateMachine : ObservableStateMachine<SpsVitaMenuStateMachine.State>(State.Start) {

    fun start() {
        if (state == State.Start) {
            // The double-bang assertion means start() needs a signed-in user with a member
            // profile, or it throws a NullPointerException.
            val profile = OMUniverse.shared().currentUser?.user?.memberProfile!!
            val item: SpsVita? = OMUniverse.shared().currentUser?.user?.memberProfile?.curriculumVitae?.actualObject
            state = State.Presenting(profile = profile, item = item)
        }
    }

    fun refresh() {
        (state as? State.Presenting)?.let {
            // Loading keeps the profile and item so that fail() can carry them into ShowingError.
            state = State.Loading(profile = it.profile, item = it.item)
            // The result arrives in a callback. On success the state becomes Presenting with the
            // reloaded data: cvUploaded is true only if the reloaded profile has a CV, and
            // isFirstTimeUpload is carried over from the earlier Presenting.
            OMReference(it.profile).load(MemberProfile.defaultIncludes) { profile, error ->
                if (profile == null || error != null) {
                    fail(error = error ?: Exception("Unable to refresh profile and CV data"))
                } else {
                    state = State.Presenting(profile = profile, item = profile.curriculumVitae?.actualObject, cvUploaded = profile.curriculumVitae?.actualObject != null, isFirstTimeUpload = it.isFirstTimeUpload)
                }
            }
        }
    }

    fun showFilesPicker() {
        (state as? State.Presenting)?.let {
            state = State.ShowingFilesPicker(profile = it.profile)
        }
    }

    /**
     * Only acts from ShowingFilesPicker; mimeType defaults to PDF when the caller gives none.
     */
    fun showVitaForm(uri: Uri, title: String, mimeType: String = "application/pdf") {
        (state as? State.ShowingFilesPicker)?.let {
            // Reuse the profile's existing CV, or create a new one linked to the profile
            val vita = it.profile.curriculumVitae?.actualObject ?: SpsVita(OMReference<MemberProfile>(it.profile))
            vita.setUri(uri, title, mimeType)
            OMUniverse.shared().touch(vita)
            // isFirstTimeUpload is read from the profile's CV reference. For example, a profile
            // with no curriculumVitae gets a new SpsVita, and this flag is true.
            state = State.ShowingSpsVitaForm(profile = it.profile, item = vita, isFirstTimeUpload = it.profile.curriculumVitae == null)
        }
    }

    /**
     * Changes state only from Saving or Loading; in any other state the error is dropped.
     */
    private fun fail(error: Exception) {
        (state as? State.Saving)?.let {
            state = State.ShowingError(error = error, profile = it.profile, item = it.item)
        }
        (state as? State.Loading)?.let {
            state = State.ShowingError(error = error, profile = it.profile, item = it.item)
        }
    }

    fun showSpsVita() {
        (state as? State.Presenting)?.let {
            // With no CV on the Presenting state, the call leaves the state unchanged.
            it.item?.let { spsVita ->
                state = State.ShowingSpsVita(profile = it.profile, item = spsVita)
            }
        }
    }

    fun showAvailabilityMenu() {
        (state as? State.Presenting)?.let {
            state = State.Completed
        }
    }

    /**
     * Handles ShowingSpsVita, ShowingFilesPicker and ShowingSpsVitaForm; in any other state back()
     * does nothing.
     */
    fun back() {
        if (state is State.ShowingSpsVita) {
            val showingSpsVita = state as State.ShowingSpsVita
            state = State.Presenting(profile = showingSpsVita.profile, item = showingSpsVita.item)
        } else if (state is State.ShowingFilesPicker) {
            val showingFilesPicker = state as State.ShowingFilesPicker
            // The profile is looked up again by id to get its current CV; if the lookup yields
            // nothing, item becomes null.
            val profile = OMReference<MemberProfile>(showingFilesPicker.profile.id, MemberProfile::class).actualObject
            val item = profile?.curriculumVitae?.actualObject
            state = State.Presenting(profile = showingFilesPicker.profile, item = item)
        } else if (state is State.ShowingSpsVitaForm) {
            val showingSpsVitaForm = state as State.ShowingSpsVitaForm
            val profile = OMReference<MemberProfile>(showingSpsVitaForm.profile.id, MemberProfile::class).actualObject
            val item = profile?.curriculumVitae?.actualObject
            // If the lookup finds no CV, item falls back to the vita the form was editing, while
            // cvUploaded stays false.
            state = State.Presenting(profile = showingSpsVitaForm.profile, item = item ?: showingSpsVitaForm.item, cvUploaded = item != null, isFirstTimeUpload = showingSpsVitaForm.isFirstTimeUpload)
            // Must run after the state is set to Presenting, because refresh() acts only from
            // Presenting; it then moves at once to Loading.
            refresh()
        }
    }

    fun dismiss() {
        (state as? State.Presenting)?.let {
            state = State.Completed
        }
    }

    sealed class State : FSMState {
        object Start : State()
        data class Loading(val profile: MemberProfile, val item: SpsVita?) : State()
        data class Saving(val profile: MemberProfile, val item: SpsVita?) : State()
        data class ShowingError(val error: Exception, val profile: MemberProfile, val item: SpsVita?) : State()
        /**
         * Both flags default to false, so start(), showSpsVita's return path and back() from the
         * picker show no upload status.
         */
        data class Presenting(val profile: MemberProfile, val item: SpsVita?, val cvUploaded: Boolean = false, val isFirstTimeUpload: Boolean = false) : State()
        data class ShowingSpsVita(val profile: MemberProfile, val item: SpsVita) : State()
        data class ShowingFilesPicker(val profile: MemberProfile) : State()
        data class ShowingSpsVitaForm(val profile: MemberProfile, val item: SpsVita, val isFirstTimeUpload: Boolean) : State()
        object Completed : State()
    }
}
