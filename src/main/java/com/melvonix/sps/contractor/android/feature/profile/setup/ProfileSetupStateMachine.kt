/*
 * Drives a member-profile setup screen through a sealed set of states, from loading or presenting
 * a profile through editing, saving, error display and completion. Each public method first checks
 * the current state and silently does nothing if the state does not match, so callers can fire UI
 * events freely. The edit flows branch from Presenting into a list state, change the shared
 * profile object in place, and return to Presenting through back(). saveChanges runs two
 * asynchronous saves, waits for both on a background thread, then posts the outcome back through a
 * Handler, ending in fail() or dismiss().
 */
package com.melvonix.sps.contractor.android.feature.profile.setup

import android.os.Handler

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.SpsDesignation
import com.melvonix.sps.domain.model.updateDesignations

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

class ProfileSetupStateMachine : ObservableStateMachine<ProfileSetupStateMachine.State>(State.Start) {

    /**
     * Acts only from Start or Presenting, so a load already running, or any edit or save flow, is
     * never interrupted; from Presenting it reloads.
     */
    fun refresh(itemId: OMReference<MemberProfile>) {
        when (state) {
            is State.Start,
            is State.Presenting -> {
                setState(State.Loading(itemId))
                // The callback reports success with the loaded item or failure with the exception;
                // a null item with a null exception would throw at the non-null assertion.
                itemId.load(arrayOf(MemberProfile::photo, MemberProfile::designations)) { item, exception ->
                    if (item != null) { success(item) } else { fail(exception!!) }
                }
            }
            else -> {}
        }
    }

    /**
     * For a member with no profile yet: presents a new one without loading.
     */
    fun present(item: MemberProfile) {
        if (state is State.Start) {
            setState(State.Presenting(item))
        }
    }

    /**
     * Ignores a late result that arrives after the state has left Loading.
     */
    private fun success(memberProfile: MemberProfile) {
        if (state is State.Loading) {
            setState(State.Presenting(memberProfile))
        }
    }

    internal fun fail(error: Exception) {
        // Acts only while Loading or Saving. In any other state the error is dropped.
        if (state is State.Loading) {
            setState(State.ShowingError(error, (state as State.Loading).itemId))
        }
        if (state is State.Saving) {
            // Saving holds only the profile, so a reference is built from it so that back() can
            // reload it from ShowingError.
            val itemId = OMReference((state as State.Saving).item)
            setState(State.ShowingError(error, itemId))
        }
    }

    sealed class State : FSMState {
        object Start : State()
        data class Loading(val itemId: OMReference<MemberProfile>): State()
        data class ShowingError(val error: Exception, val itemId: OMReference<MemberProfile>): State()
        data class Presenting(val item: MemberProfile): State()
        data class ShowingDesignationList(val designations: List<OMReference<SpsDesignation>>, val item: MemberProfile): State()
        data class ShowingNationalityList(val nationality: String?, val item: MemberProfile): State()
        data class ShowingExperienceList(val experienceLevel: String?, val item: MemberProfile): State()
        data class ShowingSetupRequiredError(val error: Exception, val item: MemberProfile): State()
        data class Saving(val item: MemberProfile): State()
        /**
         * The item is nullable in the type, but the shown transitions always pass a profile.
         */
        data class Completed(val item: MemberProfile?): State()
    }

    fun showDesignationsList(profile: MemberProfile?) {
        if (state is State.Presenting) {
            // The list keeps the designations of the profile being presented, while the edited
            // item may be the caller's profile instead.
            val designations = (state as State.Presenting).item.designations.toList()
            val item = profile ?: (state as State.Presenting).item
            setState(State.ShowingDesignationList(designations, item))
        }
    }

    /**
     * Clears the current designations, then replaces the list only when one is given; passing null
     * leaves the profile with an emptied list, or unchanged if it had none.
     */
    fun selectDesignations(designations: List<OMReference<SpsDesignation>>?) {
        if (state is State.ShowingDesignationList) {
            val item = (state as State.ShowingDesignationList).item
            item.designations?.clear()
            if (designations != null) { item.designations = designations.toMutableList() }
            // Re-emits the same state type so observers see the edit, while keeping the original
            // designation list.
            setState(State.ShowingDesignationList((state as State.ShowingDesignationList).designations, item))
        }
    }

    fun showNationalityList(profile: MemberProfile?) {
        if (state is State.Presenting) {
            setState(State.ShowingNationalityList((state as State.Presenting).item.nationality, profile ?: (state as State.Presenting).item))
        }
    }

    /**
     * Writes the country straight into the shared profile, so the change survives back() to
     * Presenting.
     */
    fun selectNationality(country: String?) {
        if (state is State.ShowingNationalityList) {
            val item = (state as State.ShowingNationalityList).item
            item.nationality = country
            setState(State.ShowingNationalityList(item.nationality, item))
        }
    }

    fun showExperienceList(profile: MemberProfile?) {
        if (state is State.Presenting) {
            setState(State.ShowingExperienceList((state as State.Presenting).item.experienceLevel, profile ?: (state as State.Presenting).item))
        }
    }

    /**
     * Same in-place pattern as selectNationality, for the experience level.
     */
    fun selectExperienceLevel(experienceLevel: String?) {
        if (state is State.ShowingExperienceList) {
            (state as State.ShowingExperienceList).item.experienceLevel = experienceLevel
            setState(State.ShowingExperienceList((state as State.ShowingExperienceList).item.experienceLevel, (state as State.ShowingExperienceList).item))
        }
    }

    /**
     * The two requests run in parallel, and the latch counts one completion from each callback.
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, normally the main thread.
     */
    fun saveChanges(profile: MemberProfile) {
        if (state is State.Presenting) {
            setState(State.Saving(profile))
            // Marks the profile as changed in the universe before saving.
            OMUniverse.shared().touch(profile)

            val errors = ArrayList<Exception>()
            val countdown = CountDownLatch(2)
            val timeoutSeconds = 5L

            profile.save { _, exception ->
                exception?.let { errors.add(it) }
                countdown.countDown()
            }
            profile.updateDesignations { _, _, exception ->
                exception?.let { errors.add(it) }
                countdown.countDown()
            }

            val handler = Handler()
            doAsync {
                // Returns after five seconds even if a callback has not arrived; only errors
                // recorded by then are checked, so a late failure is not reported.
                countdown.await(timeoutSeconds, TimeUnit.SECONDS)
                if (errors.isNotEmpty()) {
                    // Posts back to the thread that created the handler, so the state change
                    // happens there and not on the background thread.
                    handler.post {
                        fail(errors.first())
                    }
                } else {
                    // On success the current user is linked to the saved profile, and both objects
                    // are touched with the extra true flag.
                    OMUniverse.shared().currentUser?.user?.let {
                        it.profile = OMReference(profile)
                    }

                    OMUniverse.shared().touch(profile, true)
                    OMUniverse.shared().touch(OMUniverse.shared().currentUser?.user, true)

                    // After a 500 ms delay dismiss() sees Saving and moves to Completed.
                    handler.postDelayed({
                        dismiss()
                    }, 500)
                }
            }
        }
    }

    /**
     * Loading is reused here as a busy state while logout runs; Completed is set in the logout
     * callback.
     */
    fun logout() {
        if (state is State.ShowingSetupRequiredError) {
            val item = (state as State.ShowingSetupRequiredError).item
            setState(State.Loading(OMReference(item)))
            OMUniverse.shared().logout {
                setState(State.Completed(item))
            }
        }
    }

    fun back() {
        when (state) {
            is State.ShowingError -> {
                val itemId = (state as State.ShowingError).itemId
                // Resets to Start first because refresh() ignores ShowingError; for example
                // ShowingError(e, ref) goes to Start and then to Loading(ref).
                setState(State.Start)
                refresh(itemId)
            }
            else -> {
                // Each branch moves the state to Presenting, so the checks that follow no longer
                // match and at most one transition happens.
                if (state is State.ShowingDesignationList) {
                    setState(State.Presenting((state as State.ShowingDesignationList).item))
                }
                if (state is State.ShowingNationalityList) {
                    setState(State.Presenting((state as State.ShowingNationalityList).item))
                }
                if (state is State.ShowingExperienceList) {
                    setState(State.Presenting((state as State.ShowingExperienceList).item))
                }
                if (state is State.ShowingSetupRequiredError) {
                    setState(State.Presenting((state as State.ShowingSetupRequiredError).item))
                }
            }
        }
    }

    /**
     * From Presenting, dismissing without saving shows the setup-required error instead of
     * closing; from Saving it completes with the saved item.
     */
    fun dismiss() {
        when (state) {
            is State.Presenting -> {
                setState(
                    State.ShowingSetupRequiredError(
                        Exception("A complete profile is required to continue using this app."),
                        (state as State.Presenting).item
                    )
                )
            }
            is State.Saving -> {
                setState(State.Completed((state as State.Saving).item))
            }
            else -> { /* do nothing */ }
        }
    }
}
