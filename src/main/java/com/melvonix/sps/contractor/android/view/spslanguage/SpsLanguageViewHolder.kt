/*
 * Binds one language row. It runs the base holder's configure, passes the item to the
 * SpsLanguageView with id spsLanguageView, and shows or hides that view's checkmark image from
 * isSelected. The item layout must contain spsLanguageView, because its result is used below
 * without a null check.
 */
package com.melvonix.sps.contractor.android.view.spslanguage

import android.view.View
import android.widget.ImageView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsLanguage

open class SpsLanguageViewHolder(
    itemView: View,
    listener: ArrayAdapter.OnItemSelectListener<SpsLanguage>
): ModelViewHolder<SpsLanguage>(
    itemView = itemView,
    listener = listener
) {
    override fun configure(item: SpsLanguage, isSelected: Boolean) {
        super.configure(item)

        val view = itemView.findViewById<SpsLanguageView>(R.id.spsLanguageView)
        view.configure(item)

        if (isSelected) {
            itemView.findViewById<SpsLanguageView>(R.id.spsLanguageView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so the row does not reflow
            // when its selection changes.
            itemView.findViewById<SpsLanguageView>(R.id.spsLanguageView).findViewById<ImageView>(R.id.checkmarkImageView)?.visibility = View.INVISIBLE
        }
    }
}
