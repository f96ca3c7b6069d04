/*
 * Fills a header row with the category title of the first designation in its list.
 */
package com.melvonix.sps.contractor.android.view.spsdesignation

import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelSummaryViewHolder
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsDesignation

class SpsDesignationSummaryViewHolder(itemView: View) : ModelSummaryViewHolder<SpsDesignation>(itemView) {

    override fun configure(item: List<SpsDesignation>) {
        // An empty list, or a null category, actualObject or title, shows "-".
        itemView.findViewById<TextView>(R.id.categoryTextView).text =
            item.firstOrNull()?.run { category?.actualObject?.title } ?: "-"
    }
}
