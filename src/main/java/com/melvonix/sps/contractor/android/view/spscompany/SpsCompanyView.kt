/*
 * Displays an SpsCompany in a frame layout. It optionally inflates the layout given by the
 * Firmament layout attribute, then looks up its title, date, logo and staff count views by name.
 * configure fills only the views that were found.
 */
package com.melvonix.sps.contractor.android.view.spscompany

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.firmament.setPhotoFile
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.SpsCompany

/**
 * A [FrameLayout] subclass that implements SpsCompany domain object view
 */
@SuppressLint("ViewConstructor")
open class SpsCompanyView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SpsCompanyViewProtocol {

    private var titleTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var logoImageView: ImageView? = null
    private var staffCountTextView: TextView? = null

    /**
     * The layout must be inflated before the lookups, because they search this view's children. A
     * view name missing from the layout leaves its field null.
     */
    init {
        // Inflate layout if one is set in the styled attributes
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // With no layout attribute the id is 0 and becomes null, so inflation is skipped.
            val layout = attributes.getResourceId(R.styleable.Firmament_layout, 0).takeIf { it != 0 }
            layout?.run { inflate(context, this, this@SpsCompanyView) }
        } finally {
            // Recycling in finally releases the attributes whether or not inflation succeeds.
            attributes.recycle()
        }

        // Initialise properties
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        modifiedAtTextView = findViewById(context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        logoImageView = findViewById(context.resources.getIdentifier("logoImageView", "id", context.packageName))
        staffCountTextView = findViewById(context.resources.getIdentifier("staffCountTextView", "id", context.packageName))
    }

    override fun configure(item: SpsCompany) {
        titleTextView?.text = item.title
        modifiedAtTextView?.text = item.modifiedAt?.formatted()
        createdAtTextView?.text = item.createdAt.formatted()

        val photo = item.logo
        // With no logo, resource 0 clears any logo left from a previous company.
        if (photo == null || logoImageView == null)
            logoImageView?.setImageResource(0)
        else
            logoImageView?.setPhotoFile(context, photo)

        // The staff count is converted to text, since setting an Int would be taken as a string
        // resource id.
        staffCountTextView?.text = item.staffCount.toString()
    }
}
