/*
 * A frame layout that inflates its content from the layout resource named in its XML attributes,
 * looks up a title text view by resource name, and shows an experience level's title there through
 * configure. Its only constructor takes an AttributeSet, so it is meant to be created from XML.
 */
package com.melvonix.sps.contractor.android.view.spsexperiencelevel

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsExperienceLevel

open class SpsExperienceLevelView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs), SpsExperienceLevelViewProtocol {

    /**
     * View references
     */
    private var titleTextView: TextView?

    /**
     * Initialise the view from XML file.
     */
    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Firmament,
            0,
            0
        )
        try {
            // First attribute of the Firmament styleable holds the layout to inflate
            val layoutResId = typedArray.getResourceId(
                R.styleable.Firmament_layout,
                0
            )
            // A missing attribute reads as 0 and skips inflation, so the view stays empty and the
            // title lookup below finds nothing.
            if (layoutResId != 0) {
                inflate(context, layoutResId, this)
            }
        } finally {
            // Recycling sits in finally so the TypedArray is released even if reading the
            // attribute throws.
            typedArray.recycle()
        }

        // The id is resolved by name at run time, so only the inflated layout has to define it. If
        // it is not found, titleTextView stays null and configure leaves the view unchanged.
        titleTextView = this.findViewById(context.resources.getIdentifier(
            "titleTextView", "id", context.packageName)
        )
    }

    /**
     * Configure view with model object.
     */
    override fun configure(item: SpsExperienceLevel) {
        titleTextView?.text = item.title
    }
}
