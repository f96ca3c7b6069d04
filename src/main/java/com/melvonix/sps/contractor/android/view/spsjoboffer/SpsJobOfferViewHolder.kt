/*
 * Binds a list row to a job offer: after the base holder's configure, it finds the row's
 * SpsJobOfferView by its fixed id and passes the offer on.
 */
package com.melvonix.sps.contractor.android.view.spsjoboffer

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsJobOffer

open class SpsJobOfferViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<SpsJobOffer>?): ModelViewHolder<SpsJobOffer>(itemView, listener) {
    override fun configure(item: SpsJobOffer) {
        super.configure(item)

        // The lookup runs on every bind, and the row layout must contain this id.
        val jobOfferView = itemView.findViewById<SpsJobOfferView>(R.id.spsJobOfferView)
        jobOfferView.configure(item)
    }
}
