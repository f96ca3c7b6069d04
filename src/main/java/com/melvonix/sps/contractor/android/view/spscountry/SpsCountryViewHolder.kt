/*
 * Binds a SpsCountry to a list row: it hands the item to the nested SpsCountryView and shows or
 * hides the row's checkmark to match the selection state.
 */
package com.melvonix.sps.contractor.android.view.spscountry

import android.view.View
import android.widget.ImageView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsCountry

open class SpsCountryViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<SpsCountry>?) :
    ModelViewHolder<SpsCountry>(itemView, listener) {

    override fun configure(item: SpsCountry, isSelected: Boolean) {
        super.configure(item)
        // The same nested view is found again below, so the layout must contain spsCountryView.
        itemView.findViewById<SpsCountryView>(R.id.spsCountryView).configure(item)

        // INVISIBLE keeps the checkmark's space, so the title does not shift when selection
        // changes; the safe call skips layouts without a checkmark.
        if (isSelected) {
            itemView.findViewById<SpsCountryView>(R.id.spsCountryView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility =
                View.VISIBLE
        } else {
            itemView.findViewById<SpsCountryView>(R.id.spsCountryView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility =
                View.INVISIBLE
        }
    }
}
