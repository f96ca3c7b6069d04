/*
 * Hosts the bottom-navigation shell of the contractor screens and keeps a badge on the job-offers
 * tab in step with the member's open offers. The nested nav controller drives the bottom bar,
 * which is visible only on four top-level destinations. On start the fragment may jump once to the
 * offers tab, registers for local offer broadcasts and refreshes the badge, and stop unregisters
 * them. The badge count is cached in shared preferences, so the stored value shows at once and is
 * replaced when the query returns. A session-blacklisted broadcast logs the user out and moves to
 * the auth menu on the outer nav graph.
 */
package com.melvonix.sps.contractor.android

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.FilterOperator
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.memberProfile
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Date

class MainFragment : Fragment() {

    /**
     * Built lazily and registered once in onCreate. The work is posted to the UI thread and
     * skipped once the fragment is no longer added, because handleSessionBlacklisted reads the
     * activity.
     */
    private val sessionBlacklistedReceiver: BroadcastReceiver by lazy {
        object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.let {
                    if (isAdded) {
                        activity?.runOnUiThread {
                            handleSessionBlacklisted()
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for two actions in onStart. The action check here repeats those filters, so only
     * those two intents refresh the badge.
     */
    private val jobOfferNotificationReceivedReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.let {
                    if (isAdded && (intent?.action == ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION || intent?.action == ContractorActivity.ACTION_RESPOND_TO_JOB_OFFER)) {
                        activity?.runOnUiThread {
                            updatePendingOffersBadge()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(sessionBlacklistedReceiver, IntentFilter(OMUniverse.ACTION_SESSION_BLACKLISTED))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The controller comes from the nested host mainContentContainer, not the outer
        // contractorContainer used for logout, so the bottom bar only switches tabs inside this
        // fragment.
        val navController = Navigation.findNavController(requireActivity(), R.id.mainContentContainer)
        NavigationUI.setupWithNavController(requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView), navController)

        navController.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(
                controller: NavController,
                destination: NavDestination,
                arguments: Bundle?
            ) {
                // For example, moving to spsJobOfferListFragment keeps the bar visible, while any
                // other destination hides it with GONE so it takes no layout space.
                when (destination.id) {
                    R.id.availabilityMenuFragment,
                    R.id.memberProfileDetailFragment,
                    R.id.spsJobOfferListFragment,
                    R.id.spsVitaMenuFragment -> {
                        requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).visibility = View.VISIBLE
                    }
                    else -> {
                        requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).visibility = View.GONE
                    }
                }
            }
        })



    }
    /**
     * This is a plain instance field that is not saved to the bundle, so the jump below happens at
     * most once per fragment instance even though onStart runs on every return.
     */
    private var didAutoNavigateToOffers = false
    override fun onStart() {
        super.onStart()
        // Without arguments, hasPendingOffers falls back to false, which leaves the launching
        // intent's action as the only other trigger.
        val args = arguments?.let { MainFragmentArgs.fromBundle(it) }
        val hasPendingOffers = args?.hasPendingOffers ?: false
        if (!didAutoNavigateToOffers) {
            if (hasPendingOffers || activity?.intent?.action == ContractorActivity.ACTION_OPEN_JOB_OFFER_NOTIFICATION) {
                // Selecting the menu item instead of navigating directly lets NavigationUI move to
                // the tab and keeps the bar's selection in step.
                requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.spsJobOfferListFragment
                didAutoNavigateToOffers = true
            }
        }
        // The same receiver is registered twice, once per action. The single unregisterReceiver
        // call in onStop removes both registrations.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(jobOfferNotificationReceivedReceiver, IntentFilter(ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(jobOfferNotificationReceivedReceiver, IntentFilter(ContractorActivity.ACTION_RESPOND_TO_JOB_OFFER))
        // Runs on every start, so the badge reflects offers that changed while the fragment was
        // stopped.
        updatePendingOffersBadge()
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(jobOfferNotificationReceivedReceiver)
    }

    /**
     * Runs after logout completes. If the fragment has lost its activity by then, no navigation
     * happens.
     */
    fun handleSessionBlacklisted() {
        OMUniverse.shared().logout {
            activity?.let {
                val action = MainFragmentDirections.actionMainFragmentToAuthMenuFragment()
                Navigation.findNavController(it, R.id.contractorContainer).navigate(action)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    fun updatePendingOffersBadge() {
        // This first pass uses the cached count so the badge appears immediately. A count of zero
        // removes the badge instead of showing 0.
        if (pendingOffersCount == 0) {
            requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).removeBadge(R.id.spsJobOfferListFragment)
        }
        else {
            requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).getOrCreateBadge(R.id.spsJobOfferListFragment)?.let {
                it.backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorStateNegative)
                it.badgeTextColor = ContextCompat.getColor(requireContext(), R.color.colorWhite1)
                it.number = pendingOffersCount
            }
        }

        // With no logged-in user or no member profile, no query runs and the badge keeps the
        // cached value.
        val loggedInUser = OMUniverse.shared().currentUser?.user
        val member = loggedInUser?.memberProfile
        member?.let {
            // Offers still open for this member: neither expired nor archived, newest first
            val query = OMQuery(SpsJobOffer::class)
                .include(arrayOf(SpsJobOffer::company, SpsJobOffer::sender))
                .filter(Filter(SpsJobOffer::offerStatus, FilterOperator.Equals(SpsJobOffer.OfferStatus.Offered)))
                .filter(Filter(SpsJobOffer::recipient, FilterOperator.Equals(OMReference(it))))
                .filter(Filter(SpsJobOffer::expireAt, FilterOperator.MoreThan(Date(), false)), Filter(SpsJobOffer::expireAt, FilterOperator.IsNull))
                .filter(Filter(SpsJobOffer::archiveAt, FilterOperator.MoreThan(Date(), false)), Filter(SpsJobOffer::archiveAt, FilterOperator.IsNull))
                .sort(SortDirection.Descending(SpsJobOffer::offeredAt))
            // On error, or if the fragment was detached in the meantime, the cache and badge stay
            // unchanged. The isAdded check guards the requireView and requireContext calls below.
            query.execute { e ->
                if (e == null && isAdded) {
                    // For example, three matching offers store 3 in preferences and set the badge
                    // number to 3. The next start then shows 3 before its own query returns.
                    val count = query.resultObjects.size
                    pendingOffersCount = count
                    if (count == 0) {
                        requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).removeBadge(R.id.spsJobOfferListFragment)
                    }
                    else {
                        requireView().findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).getOrCreateBadge(R.id.spsJobOfferListFragment)?.let {
                            it.backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorStateNegative)
                            it.badgeTextColor = ContextCompat.getColor(requireContext(), R.color.colorWhite1)
                            it.number = count
                        }
                    }
                }
            }
        }
    }
}

/**
 * Backed by a private preferences file under the key pendingCount, defaulting to 0. apply writes
 * asynchronously, and both accessors need the fragment to be attached to a context.
 */
var MainFragment.pendingOffersCount: Int
    get() = requireContext().getSharedPreferences("com.melvonix.sps.contractor.android.utils.SpsJobOffer", Context.MODE_PRIVATE).getInt("pendingCount", 0)
    set(value) {
        requireContext().getSharedPreferences("com.melvonix.sps.contractor.android.utils.SpsJobOffer", Context.MODE_PRIVATE).edit().putInt("pendingCount", value).apply()
    }
