/*
 * A FrameLayout that inflates the layout named by its Firmament layout attribute. It finds the
 * title, modified-at and container views by resource name and paints the container with the
 * vitaBackground drawable. configure then fills in a SpsVita's title and a "Last Update:" line.
 * Any of the three views can be null if the inflated layout lacks a view with that name. In that
 * case the matching step in the constructor or configure is skipped.
 */
package com.melvonix.sps.contractor.android.view.spsvita

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.SpsVita

open class SpsVitaView: FrameLayout, SpsVitaViewProtocol {

    /// Presentation – View
    private var titleTextView: TextView? = null
    private var vitaContainerView: ViewGroup? = null
    /**
     * Outside code can read the date label, but only this constructor assigns it.
     */
    var modifiedAtTextView: TextView? = null
        private set

    /// Initialisers
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Layout
        val layoutResourceId = kotlin.run {
            // recycle in finally releases the TypedArray even if the read fails.
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
            try {
                typedArray.getResourceId(R.styleable.Firmament_layout, 0)
            } finally {
                typedArray.recycle()
            }
        }
        // With no layout attribute, nothing is inflated, so the three lookups below all return
        // null.
        if (layoutResourceId != 0) {
            inflate(context, layoutResourceId, this)
        }

        // Subviews
        titleTextView = this.findViewById(
            context.resources.getIdentifier("titleTextView", "id", context.packageName)
        )
        modifiedAtTextView = this.findViewById(
            context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName)
        )
        vitaContainerView = this.findViewById(
            context.resources.getIdentifier("vitaContainerView", "id", context.packageName)
        )

        // Style
        val bgResId = kotlin.run {
            // Without a vitaBackground attribute the container falls back to the uploaded-state
            // drawable, so it always gets some background.
            val default = R.drawable.bg_sps_vita_uploaded
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SpsVitaView, 0, 0)
            try {
                typedArray.getResourceId(R.styleable.SpsVitaView_vitaBackground, default)
            } finally {
                typedArray.recycle()
            }
        }

        // The background goes on the inner container, not on this FrameLayout, and is skipped when
        // no vitaContainerView was found.
        vitaContainerView?.setBackgroundResource(bgResId)
    }

    /// Binding of Model Object
    override fun configure(item: SpsVita) {
        this.titleTextView?.text = item.title
        // A null modifiedAt shows "-". A set date appears in dd MMM yyyy form.
        this.modifiedAtTextView?.text = "Last Update: " + (item.modifiedAt?.formatted() ?: "-")
    }

}
