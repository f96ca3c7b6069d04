/*
 * A FrameLayout that inflates the layout named by its Firmament layout attribute into itself, then
 * finds a title TextView by the resource name "titleTextView". configure writes a SpsLanguage's
 * title into that view. If no layout is given or the layout has no view with that name,
 * titleTextView stays null and configure changes nothing.
 */
package com.melvonix.sps.contractor.android.view.spslanguage

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsLanguage

open class SpsLanguageView: FrameLayout, SpsLanguageViewProtocol {

    /// Presentation – View
    private var titleTextView: TextView? = null

    /// Initialisers
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Layout
        val layoutResourceId = kotlin.run {
            // recycle sits in finally, so the TypedArray is released even when reading the
            // attribute throws.
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
            try {
                typedArray.getResourceId(R.styleable.Firmament_layout, 0)
            } finally {
                typedArray.recycle()
            }
        }
        // 0 is both the fallback passed above and the value when the attribute is missing. In that
        // case nothing is inflated and the view stays empty.
        if (layoutResourceId != 0) {
            inflate(context, layoutResourceId, this)
        }

        // Subviews
        titleTextView = this.findViewById(
            context.resources.getIdentifier("titleTextView", "id", context.packageName)
        )
    }

    /// Binding of Model Object
    override fun configure(item: SpsLanguage) {
        this.titleTextView?.text = item.title
    }

}
