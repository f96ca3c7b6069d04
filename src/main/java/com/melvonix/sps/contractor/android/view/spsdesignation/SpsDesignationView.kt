/*
 * A row view for one designation. On construction it inflates the layout named by its Firmament
 * layout attribute into itself, then finds a title TextView, which configure fills with the
 * designation's title.
 */
package com.melvonix.sps.contractor.android.view.spsdesignation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsDesignation

open class SpsDesignationView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    SpsDesignationViewProtocol {

    private var titleTextView: TextView? = null

    init {
        // Recycling in finally releases the TypedArray even if a read throws. A resource id of 0
        // means no layout was set, so nothing is inflated.
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                // First attribute of the Firmament styleable holds the layout to inflate
                getResourceId(R.styleable.Firmament_layout, 0).also { layout ->
                    if (layout != 0) {
                        inflate(context, layout, this@SpsDesignationView)
                    }
                }
            } finally {
                recycle()
            }
        }
        // The id is resolved by name at runtime; if no view matches, titleTextView stays null and
        // configure leaves the title unset.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
    }

    override fun configure(item: SpsDesignation) {
        titleTextView?.text = item.title
    }
}
