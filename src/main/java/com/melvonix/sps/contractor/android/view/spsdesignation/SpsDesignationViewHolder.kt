/*
 * Binds a SpsDesignation to a list row by handing the item to the nested SpsDesignationView and
 * setting the checkmark's visibility from the selection state.
 */
package com.melvonix.sps.contractor.android.view.spsdesignation

import android.view.View
import android.widget.ImageView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsDesignation

open class SpsDesignationViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<SpsDesignation>?) :
    ModelViewHolder<SpsDesignation>(itemView, listener) {

    override fun configure(item: SpsDesignation, isSelected: Boolean) {
        super.configure(item)
        // The nested view is looked up by id again for each checkmark update, so the layout must
        // contain spsDesignationView.
        itemView.findViewById<SpsDesignationView>(R.id.spsDesignationView).configure(item)

        // INVISIBLE rather than GONE keeps the checkmark's space, so row content stays still; the
        // safe call skips layouts without a checkmark.
        if (isSelected) {
            itemView.findViewById<SpsDesignationView>(R.id.spsDesignationView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility =
                View.VISIBLE
        } else {
            itemView.findViewById<SpsDesignationView>(R.id.spsDesignationView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility =
                View.INVISIBLE
        }
    }
}
