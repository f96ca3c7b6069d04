/*
 * Base view holder that binds an item and, when a listener is given, reports taps with the item
 * and the holder's adapter position. The two-argument configure ignores the selection flag unless
 * overridden.
 */
package com.melvonix.firmament.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.adapter.ArrayAdapter

abstract class ModelViewHolder<T> (itemView: View, var listener: ArrayAdapter.OnItemSelectListener<T>?): RecyclerView.ViewHolder(itemView), ViewProtocol<T> {
    override fun configure(item: T) {
        listener?.let { listener ->
            itemView.setOnClickListener {
                listener.onSelect(item = item, position = adapterPosition)
            }
        }
    }

    open fun configure(item: T, isSelected: Boolean) {
        configure(item)
    }
}
