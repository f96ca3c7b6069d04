/*
 * Inflates the walkthrough item layout for one row and, in bind, copies a page's icon, title and
 * message into its image view and two text views.
 */
package com.melvonix.sps.contractor.android.feature.walkthrough

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.sps.contractor.android.R

class WalkthroughViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    // constructor
    constructor(parent: ViewGroup): this(LayoutInflater.from(parent.context).inflate(R.layout.item_walkthrough, parent, false))

    // methods
    fun bind(walkthrough: Walkthrough) {
        // The three views are looked up again on every bind, so a recycled row is fully
        // overwritten by the new page.
        itemView.findViewById<ImageView>(R.id.walkthroughImageView).setImageDrawable(walkthrough.icon)
        itemView.findViewById<TextView>(R.id.titleTextView).text = walkthrough.title
        itemView.findViewById<TextView>(R.id.bodyTextView).text = walkthrough.message
    }
}
