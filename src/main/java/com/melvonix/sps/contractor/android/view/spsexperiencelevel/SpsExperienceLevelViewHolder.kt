/*
 * Binds one experience level row by forwarding the item to the base holder and to the
 * SpsExperienceLevelView inside the row, then showing or hiding a checkmark from the selection
 * flag. The row layout must contain spsExperienceLevelView, because it is used without a null
 * check.
 */
package com.melvonix.sps.contractor.android.view.spsexperiencelevel

import android.view.View
import android.widget.ImageView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsExperienceLevel

open class SpsExperienceLevelViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<SpsExperienceLevel>?
) : ModelViewHolder<SpsExperienceLevel>(itemView, listener) {

    override fun configure(item: SpsExperienceLevel, isSelected: Boolean) {
        super.configure(item)

        val view = itemView.findViewById<SpsExperienceLevelView>(R.id.spsExperienceLevelView)

        /**
         * Passing model to the view to configure.
         */
        view.configure(item)

        /**
         * Custom configuration to display or hide the checkmark indicator when selected.
         */
        if (isSelected) {
            view.findViewById<ImageView>(R.id.checkmarkImageView)?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so selected and unselected
            // rows keep the same layout.
            view.findViewById<ImageView>(R.id.checkmarkImageView)?.visibility = View.INVISIBLE
        }
    }
}
