/*
 * Shows one pending job offer and lets the user accept or decline it. newInstance puts the offer
 * id in the arguments, onCreate parses it into itemId, and onStart asks the state machine to load
 * it. onChanged then redraws the screen for each state. The accept and decline layouts act as a
 * radio pair through their selected flag, and the confirm button reads the accept flag. On
 * Completed the fragment broadcasts, removes itself from its parent and then runs dismissAction.
 */
package com.melvonix.sps.contractor.android.feature.spsjoboffer.detail

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.ContractorActivity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.remove
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.utils.Reminder
import com.melvonix.sps.contractor.android.view.spsjoboffer.SpsJobOfferView
import com.melvonix.sps.domain.model.SpsJobOffer
import com.google.android.material.button.MaterialButton
import java.util.UUID

class PendingSpsJobOfferDetailFragment: BaseFragment(), Observer<PendingSpsJobOfferDetailStateMachine.State> {

    companion object {

        private const val ARG_JOB_OFFER_ID = "jobOfferId"

        /**
         * spsJobOfferId must be a UUID string, because onCreate parses it with UUID.fromString,
         * which throws on anything else.
         */
        fun newInstance(spsJobOfferId: String): PendingSpsJobOfferDetailFragment {

            val fragment = PendingSpsJobOfferDetailFragment()

            val args = Bundle()
            args.putString(ARG_JOB_OFFER_ID, spsJobOfferId)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The caller sets this, and it runs 500 ms after Completed. It is read when that delay ends,
     * so if it is null then, nothing happens.
     */
    var dismissAction: (() -> Unit)? = null

    /**
     * This is set only in onCreate and only when arguments exist, so the fragment must be built
     * through newInstance before onStart or a confirm tap uses it.
     */
    private lateinit var itemId: OMReference<SpsJobOffer>

    /**
     * The first access gets the fragment-scoped instance and registers this fragment's onChanged
     * for its states. The instance lives as long as the fragment's ViewModel scope, so its state
     * can outlast a rebuilt view.
     */
    private val stateMachine: PendingSpsJobOfferDetailStateMachine by lazy {
        ViewModelProviders
            .of(this)
            .get(PendingSpsJobOfferDetailStateMachine::class.java)
            .apply { observe(this@PendingSpsJobOfferDetailFragment, this@PendingSpsJobOfferDetailFragment) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            itemId = OMReference(
                UUID.fromString(args.getString(ARG_JOB_OFFER_ID)),
                SpsJobOffer::class
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pending_sps_job_offer_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val spsJobOfferView = requireView().findViewById<SpsJobOfferView>(R.id.spsJobOfferView)
        // This restyles the title inside the shared offer view to the Headline appearance for this
        // screen.
        TextViewCompat.setTextAppearance(spsJobOfferView.findViewById(R.id.titleTextView), R.style.Headline)

        requireView().findViewById<ConstraintLayout>(R.id.acceptOfferLayout).setOnClickListener {
            setOfferStatus(SpsJobOffer.OfferStatus.Accepted)
        }

        requireView().findViewById<ConstraintLayout>(R.id.declineOfferLayout).setOnClickListener {
            setOfferStatus(SpsJobOffer.OfferStatus.Declined)
        }

        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            // Only the accept layout is checked. Any other case, including no choice, counts as
            // decline, and setOfferStatus keeps the two flags opposite.
            val selected = requireView().findViewById<ConstraintLayout>(R.id.acceptOfferLayout).isSelected

            if (selected) {
                stateMachine.acceptOffer()
            } else {
                stateMachine.declineOffer()
            }

            // The expiry reminder is cancelled as soon as a response is requested, before the
            // state machine reports any result.
            Reminder.cancelJobOfferExpiryReminder(requireContext(), itemId.id.toString())
        }
    }

    override fun onStart() {
        super.onStart()

        // Loading happens only from Start. Returning to the fragment, or rebuilding it with the
        // same state machine, does not load the offer again.
        if (stateMachine.state is PendingSpsJobOfferDetailStateMachine.State.Start) {
            stateMachine.load(itemId)
        }
    }

    override fun onChanged(state: PendingSpsJobOfferDetailStateMachine.State?) {
        // The handlers below need a context or a view, so state changes that arrive while the
        // fragment is detached are ignored.
        if (activity == null) {
            return
        }

        popFragmentStack()

        when (state) {
            is PendingSpsJobOfferDetailStateMachine.State.Start -> {
                // do nothing
            }

            is PendingSpsJobOfferDetailStateMachine.State.Loading -> {
                showLoading()
            }

            is PendingSpsJobOfferDetailStateMachine.State.ShowingError -> {
                showError(state.error) {
                    // Closing the error calls back on the state machine. What that does is decided
                    // there.
                    stateMachine.back()
                }
            }

            is PendingSpsJobOfferDetailStateMachine.State.Presenting -> {
                requireView().findViewById<SpsJobOfferView>(R.id.spsJobOfferView).configure(state.item)
            }

            is PendingSpsJobOfferDetailStateMachine.State.Completed -> {
                // sendBroadcastSync runs the matching receivers before it returns, so they hear of
                // the response before this fragment removes itself.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(Intent(ContractorActivity.ACTION_RESPOND_TO_JOB_OFFER))

                // The fragment removes itself only when it is nested in a parent fragment. At top
                // level this step is skipped.
                parentFragment?.let {
                    it.remove(this)
                }

                // Handler() takes the current thread's Looper, so dismissAction runs on that
                // thread half a second after Completed.
                Handler().postDelayed({
                    dismissAction?.let { it() }
                }, 500)
            }
            else -> {}
        }
    }

    /**
     * Keeps exactly one option selected and matches each title colour and radio icon to it. For
     * example, tapping decline clears the accept layout's selected flag, so a later confirm calls
     * declineOffer.
     */
    private fun setOfferStatus(offerStatus: SpsJobOffer.OfferStatus) {
        when (offerStatus) {
            is SpsJobOffer.OfferStatus.Accepted -> {
                requireView().findViewById<ConstraintLayout>(R.id.acceptOfferLayout).isSelected = true
                requireView().findViewById<ConstraintLayout>(R.id.declineOfferLayout).isSelected = false

                requireView().findViewById<TextView>(R.id.acceptOfferTitleTextView).setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.colorAccent
                ))
                requireView().findViewById<TextView>(R.id.declineOfferTitleTextView).setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.colorBlack1
                ))

                requireView().findViewById<ImageView>(R.id.acceptOfferRadioIndicator).setImageResource(R.drawable.ic_radio_on)
                requireView().findViewById<ImageView>(R.id.declineOfferRadioIndicator).setImageResource(R.drawable.ic_radio_off)
            }

            is SpsJobOffer.OfferStatus.Declined -> {
                requireView().findViewById<ConstraintLayout>(R.id.acceptOfferLayout).isSelected = false
                requireView().findViewById<ConstraintLayout>(R.id.declineOfferLayout).isSelected = true

                requireView().findViewById<TextView>(R.id.acceptOfferTitleTextView).setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.colorBlack1
                ))
                requireView().findViewById<TextView>(R.id.declineOfferTitleTextView).setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.colorStateNegative
                ))

                requireView().findViewById<ImageView>(R.id.acceptOfferRadioIndicator).setImageResource(R.drawable.ic_radio_off)
                requireView().findViewById<ImageView>(R.id.declineOfferRadioIndicator).setImageResource(R.drawable.ic_radio_on_decline)
            }
            else -> {}
        }

        // After any choice the confirm button is enabled, and nothing here disables it again.
        requireView().findViewById<MaterialButton>(R.id.confirmButton).isEnabled = true
    }
}
