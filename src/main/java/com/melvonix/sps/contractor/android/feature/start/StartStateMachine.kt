/*
 * Runs the app's start-up flow as a state machine: it restores the stored user session, checks
 * authentication, and loads the member profile. It then routes to the auth menu, to profile setup,
 * or to the main screen with a flag for pending job offers. Each public method checks the current
 * state first and does nothing in states it does not list, so a step only proceeds from specific
 * states. Async callbacks from the session restore, the profile load and the offer query carry the
 * chain forward. Session and profile failures end in ShowingError, and retry or back restarts from
 * restoreSession.
 */
package com.melvonix.sps.contractor.android.feature.start

import com.melvonix.firmament.authentication.OMCurrentUserProtocol
import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.FilterOperator
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.memberProfile
import java.util.Date

/**
 * The machine begins in Start, and restoreSession is the only method that accepts that state.
 */
class StartStateMachine : ObservableStateMachine<StartStateMachine.State>(State.Start) {

    /**
     * Most states carry the current user, so back can resume the flow from the state alone;
     * LinkToMain carries only the pending-offer flag.
     */
    sealed class State : FSMState {
        object Start : State()
        object LoadingSession : State()
        data class LoadingAuthentication(val currentUser: OMCurrentUserProtocol) : State()
        data class LinkToAuthMenu(val currentUser: OMCurrentUserProtocol) : State()
        data class LoadingProfile(val currentUser: OMCurrentUserProtocol) : State()
        data class LinkToProfileSetup(val currentUser: OMCurrentUserProtocol, val profile: Profile?) : State()
        data class LinkToMain(val hasPendingOffers: Boolean) : State()
        data class ShowingError(val error: Exception) : State()
    }

    /**
     * Both flags are fixed to true, so every check below requires an authenticated user and a
     * profile.
     */
    private val AUTHENTICATION_IS_REQUIRED = true
    private val PROFILE_IS_REQUIRED = true

    /**
     * LoadingSession is set before the async restore so that loadAuthentication, which accepts
     * LoadingSession, runs when the callback arrives. If no current user exists after the restore,
     * the machine fails with the callback's error, or with a generic one if that is null.
     */
    fun restoreSession() {
        when (state) {
            is State.Start, is State.ShowingError -> {
                state = State.LoadingSession
                OMUniverse.shared().restoreUserSession { error ->
                    OMUniverse.shared().currentUser?.also { currentUser ->
                        loadAuthentication(currentUser)
                    } ?: fail(error ?: Exception("Restore User Unknown Error"))
                }
            }
            else -> {

            }
        }
    }

    /**
     * LoadingAuthentication is set first because loadProfile accepts it, so loadProfile can
     * continue the chain. An unauthenticated user stops at LinkToAuthMenu. LinkToMain is accepted
     * here so that back can rerun the flow from the main screen.
     */
    fun loadAuthentication(currentUser: OMCurrentUserProtocol) {
        when (state) {
            is State.LoadingSession, is State.LinkToAuthMenu, is State.LinkToProfileSetup, is State.LinkToMain -> {
                state = State.LoadingAuthentication(currentUser = currentUser)

                if (AUTHENTICATION_IS_REQUIRED && !currentUser.isAuthenticated) {
                    state = State.LinkToAuthMenu(currentUser = currentUser)
                    return
                }

                loadProfile(currentUser)
            }
            else -> {

            }
        }
    }

    /**
     * Only a MemberProfile is reloaded by id with its default includes. A user with no profile, or
     * a profile of another type, is sent to setup with a null profile.
     */
    fun loadProfile(currentUser: OMCurrentUserProtocol) {
        when (state) {
            is State.LoadingAuthentication, is State.LinkToProfileSetup, is State.LinkToAuthMenu -> {
                state = State.LoadingProfile(currentUser = currentUser)

                when (val profile = currentUser.user.memberProfile) {
                    is MemberProfile -> {
                        OMReference(profile.id, MemberProfile::class).load(MemberProfile.defaultIncludes) { foundProfile, error ->
                            foundProfile?.also {
                                OMUniverse.shared().touch(foundProfile, true)

                                // A loaded profile that still needs setup goes to
                                // LinkToProfileSetup and keeps the fetched object there. Otherwise
                                // the flow completes with it.
                                if (foundProfile.isSetupRequired) {
                                    state = State.LinkToProfileSetup(
                                        currentUser = currentUser,
                                        profile = foundProfile
                                    )
                                } else {
                                    startProcessCompleted(
                                        currentUser = currentUser,
                                        profile = foundProfile
                                    )
                                }
                            } ?: fail(error ?: Exception("Load Profile Error"))
                        }
                    }
                    else -> {
                        if (PROFILE_IS_REQUIRED) {
                            state = State.LinkToProfileSetup(
                                currentUser = currentUser,
                                profile = null
                            )
                        } else {
                            startProcessCompleted(
                                currentUser = currentUser,
                                profile = null
                            )
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * This method has no state guard and checks both requirements again, because back can call it
     * directly. For a MemberProfile it queries offers to this member. A query error or an empty
     * result both give hasPendingOffers = false, so a failed query never moves the machine to
     * ShowingError.
     */
    private fun startProcessCompleted(currentUser: OMCurrentUserProtocol, profile: Profile?) {
        if (AUTHENTICATION_IS_REQUIRED && !currentUser.isAuthenticated) fail(Exception("Authentication required."))
        else if (PROFILE_IS_REQUIRED && profile == null) fail(Exception("Profile required"))
        else {
            (profile as? MemberProfile)?.let {
                // Pending offers: offered to this member, neither expired nor archived, newest first
                val query = OMQuery(SpsJobOffer::class)
                    .include(arrayOf(SpsJobOffer::company, SpsJobOffer::sender))
                    .filter(Filter(SpsJobOffer::offerStatus, FilterOperator.Equals(SpsJobOffer.OfferStatus.Offered)))
                    .filter(Filter(SpsJobOffer::recipient, FilterOperator.Equals(OMReference(it.id, MemberProfile::class))))
                    .filter(
                        Filter(SpsJobOffer::expireAt, FilterOperator.MoreThan(Date(), false)),
                        Filter(SpsJobOffer::expireAt, FilterOperator.IsNull)
                    )
                    .filter(
                        Filter(SpsJobOffer::archiveAt, FilterOperator.MoreThan(Date(), false)),
                        Filter(SpsJobOffer::archiveAt, FilterOperator.IsNull)
                    )
                    .sort(SortDirection.Descending(SpsJobOffer::offeredAt))

                query.execute { error ->
                    state = State.LinkToMain(
                        hasPendingOffers = error == null && query.resultObjects.isNotEmpty()
                    )
                }
            } ?: run {
                state = State.LinkToMain(hasPendingOffers = false)
            }
        }
    }

    /**
     * Any state, including a load in progress, moves to ShowingError when fail is called.
     */
    fun fail(error: Exception) {
        when (state) {
            is State.LoadingSession -> {
                state = State.ShowingError(error)
            }
            else -> {
                state = State.ShowingError(error)
            }
        }
    }

    /**
     * restoreSession accepts ShowingError, so a retry restarts the whole flow from the session
     * restore.
     */
    fun retry() {
        when (state) {
            is State.ShowingError -> {
                restoreSession()
            }
            else -> {

            }
        }
    }

    /**
     * Each link state reruns the flow from the earliest step that might now give a different
     * result. States that are not listed ignore back.
     */
    fun back() {
        when (val current = state) {
            is State.ShowingError -> {
                state = State.Start
                restoreSession()
            }
            is State.LinkToAuthMenu -> {
                // If the user is still unauthenticated, loadAuthentication returns to
                // LinkToAuthMenu, so back stays on the auth menu until login succeeds.
                if (AUTHENTICATION_IS_REQUIRED && !current.currentUser.isAuthenticated) {
                    loadAuthentication(currentUser = current.currentUser)
                } else {
                    loadProfile(currentUser = current.currentUser)
                }
            }
            is State.LinkToProfileSetup -> {
                // This branch reads the universe's current user rather than the stored one,
                // because authentication may have changed while setup was shown.
                if (
                    AUTHENTICATION_IS_REQUIRED &&
                    !(OMUniverse.shared().currentUser?.isAuthenticated ?: false)
                ) {
                    // The stored user is the fallback when the universe has no current user.
                    loadAuthentication(currentUser = OMUniverse.shared().currentUser ?: current.currentUser)
                } else if (
                    PROFILE_IS_REQUIRED &&
                    (current.profile == null || current.profile?.isSetupRequired == true)
                ) {
                    loadProfile(currentUser = current.currentUser)
                } else {
                    startProcessCompleted(
                        currentUser = current.currentUser,
                        profile = current.profile
                    )
                }
            }
            is State.LinkToMain -> {
                OMUniverse.shared().currentUser?.also { currentUser ->
                    loadAuthentication(currentUser = currentUser)
                } ?: run {
                    // Start must be set first, because restoreSession ignores calls made in
                    // LinkToMain.
                    state = State.Start
                    restoreSession()
                }
            }
            else -> {

            }
        }
    }

}
