/*
 * Fills the header of a job offer list with the recent status title of the first offer in the list
 * it receives.
 */
package com.melvonix.sps.contractor.android.view.spsjoboffer

import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelSummaryViewHolder
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.recentStatusTitle

class SpsJobOfferSummaryViewHolder(itemView: View)
    : ModelSummaryViewHolder<SpsJobOffer>(itemView) {
    override fun configure(item: List<SpsJobOffer>) {
        val view = itemView.findViewById<TextView>(R.id.offerStatusTextView)
        // If the list is empty, the text is set to null, which clears the status text view.
        view.text = item.firstOrNull()?.recentStatusTitle
    }
}
