/*
 * A row view for one country. On construction it inflates the layout named by its Firmament layout
 * attribute into itself, then finds a title TextView, which configure fills with the country's
 * title.
 */
package com.melvonix.sps.contractor.android.view.spscountry

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsCountry

open class SpsCountryView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    SpsCountryViewProtocol {

    private var titleTextView: TextView? = null

    init {
        // The TypedArray is recycled in finally, so it is released even if reading it throws. A
        // resource id of 0 means the attribute is unset, so nothing is inflated.
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                // First attribute of the Firmament styleable holds the layout to inflate
                getResourceId(R.styleable.Firmament_layout, 0).also { layout ->
                    if (layout != 0) {
                        inflate(context, layout, this@SpsCountryView)
                    }
                }
            } finally {
                recycle()
            }
        }
        // The id is looked up by name at runtime; if no view matches, the field stays null and
        // configure leaves the title unset.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
    }

    override fun configure(item: SpsCountry) {
        titleTextView?.text = item.title
    }
}
