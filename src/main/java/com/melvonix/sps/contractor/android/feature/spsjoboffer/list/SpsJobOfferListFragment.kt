/*
 * Shows the contractor's recent job offers by rendering the states of a
 * SpsJobOfferListStateMachine that it observes. Pull-to-refresh, the toolbar's navigation button,
 * onStart and a local broadcast for new job offer notifications call into the state machine. Every
 * state it emits comes back through onChanged, which shows a loading spinner, an error, the sorted
 * list, a pending-offer detail on top of the main fragment, or navigates up. The broadcast
 * receiver is registered in onStart and unregistered in onStop, so notifications trigger refreshes
 * only while the fragment is started.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.findMainFragment
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.spsjoboffer.detail.PendingSpsJobOfferDetailFragment
import com.melvonix.sps.contractor.android.feature.spsjoboffer.list.SpsJobOfferListStateMachine.State
import com.melvonix.sps.contractor.android.view.spsjoboffer.decoratedWithHeader
import com.melvonix.sps.contractor.android.view.spsjoboffer.forSpsJobOffers
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.hasExpired
import com.melvonix.sps.domain.model.recentStatusTitle
import java.util.Date

class SpsJobOfferListFragment : BaseFragment(), Observer<State> {

    /**
     * Lazy, so the ViewModel is fetched and handed this fragment as both arguments to observe only
     * on first access, which here is first from onStart or a UI callback.
     */
    internal val stateMachine: SpsJobOfferListStateMachine by lazy {
        ViewModelProviders.of(this).get(SpsJobOfferListStateMachine::class.java).also {
            it.observe(this, this)
        }
    }

    private val jobOfferNotificationReceivedReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The isAdded check stops a broadcast that arrives after the fragment is detached
                // from calling into the state machine.
                if (context != null && isAdded && intent?.action == ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION) {
                    activity?.runOnUiThread {
                        stateMachine.refresh()
                    }
                }
            }
        }
    }

    /**
     * The list adapter groups items by recentStatusTitle and groupedAdapter wraps it with headers,
     * so new items go into listAdapter while the RecyclerView is notified through groupedAdapter.
     */
    private var listAdapter =
        ArrayAdapter.forSpsJobOffers(emptyArray(), groupedBy = SpsJobOffer::recentStatusTitle)
    private var groupedAdapter = listAdapter.decoratedWithHeader()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sps_job_offer_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            it.adapter = groupedAdapter
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            stateMachine.refresh()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).also {
            it.title = "Recent Job Offers"
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start is refreshed; on any later start, such as returning to
        // this screen, the machine is asked to go back instead.
        if (stateMachine.state is State.Start) {
            stateMachine.refresh()
        } else {
            stateMachine.back()
        }

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            jobOfferNotificationReceivedReceiver,
            IntentFilter(ContractorActivity.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION)
        )
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(jobOfferNotificationReceivedReceiver)
    }

    override fun onChanged(state: State?) {
        activity ?: return

        popFragmentStack()
        // The spinner is switched off for every state and only the Loading branch turns it back
        // on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).also {
            it.isRefreshing = false
        }
        when (state) {
            is State.Start -> {

            }
            is State.Loading -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).also {
                    it.isRefreshing = true
                }
            }
            is State.ShowingError -> {
                showError(state.error)
            }
            is State.Presenting -> {
                val now = Date()
                // Accepted offers that are not yet archived are listed first
                val (accepted, others) = state.items.partition { item ->
                    item.offerStatus == SpsJobOffer.OfferStatus.Accepted && item.archiveAt?.after(now) == true
                }

                ArrayList<SpsJobOffer>().apply {
                    this.addAll(accepted)
                    this.addAll(others)
                }.also { items ->
                    requireView().findViewById<ConstraintLayout>(R.id.noJobOfferLayout).also {
                        // The empty-list layout is shown only when no offers remain after sorting.
                        if (items.isEmpty()) {
                            it.visibility = View.VISIBLE
                        } else {
                            it.visibility = View.GONE
                        }
                    }
                    listAdapter.setItems(items.toTypedArray())
                    groupedAdapter.notifyDataSetChanged()
                }

                // Any Offered item that has not expired makes the machine move on to showing the
                // next pending offer, so the list render is followed by a ShowingPendingOffer
                // state.
                if (state.items.count { item ->
                        item.offerStatus == SpsJobOffer.OfferStatus.Offered && !item.hasExpired
                    } > 0) {
                    stateMachine.showNextPendingOffer()
                }
            }
            is State.ShowingPendingOffer -> {
                val pendingSpsJobOfferDetailFragment =
                    PendingSpsJobOfferDetailFragment.newInstance(state.item.id.toString()).also {
                        // Closing the detail calls back() so the machine leaves
                        // ShowingPendingOffer.
                        it.dismissAction = {
                            stateMachine.back()
                        }
                    }

                // The detail is added to the main fragment's fragment manager in mainRootView
                // rather than to this fragment's own container; if findMainFragment returns null,
                // nothing is shown.
                findMainFragment()?.also {
                    it.requireFragmentManager().beginTransaction().add(
                        R.id.mainRootView,
                        pendingSpsJobOfferDetailFragment
                    ).commit()
                }
            }
            is State.Completed -> {
                // Completed leaves this screen by navigating up in the nav graph.
                Navigation.findNavController(requireView()).navigateUp()
            }
            else -> {}
        }
    }
}
