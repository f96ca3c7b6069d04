/*
 * Shows walkthrough pages in a RecyclerView, binding the page at each position to a holder;
 * setItems replaces the list and redraws every row.
 */
package com.melvonix.sps.contractor.android.feature.walkthrough

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/*
 * WalkthroughAdapter
 *
 */
class WalkthroughAdapter: RecyclerView.Adapter<WalkthroughViewHolder>() {

    // properties
    var list: List<Walkthrough> = emptyList()

    // RecyclerView.Adapter methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalkthroughViewHolder = WalkthroughViewHolder(parent)

    override fun onBindViewHolder(holder: WalkthroughViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    // methods
    fun setItems(list: List<Walkthrough>) {
        this.list = list

        // Without this call the RecyclerView keeps showing rows bound to the old list.
        notifyDataSetChanged()
    }
}
