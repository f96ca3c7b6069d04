/*
 * Displays an SpsClientProfile in a frame layout. On construction it may inflate a layout named by
 * the Firmament layout attribute, then finds its child views by resource name. Any child the
 * layout lacks stays null. configure copies the profile's fields into whichever children exist, so
 * a layout may leave out any of them.
 */
package com.melvonix.sps.contractor.android.view.spsclientprofile

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.firmament.setPhotoFile
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.SpsClientProfile

/**
 * A [FrameLayout] subclass that implements SPSClientProfile domain object view
 */
@SuppressLint("ViewConstructor")
open class SpsClientProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SpsClientProfileViewProtocol {

    private var titleTextView: TextView? = null
    private var nameTextView: TextView? = null
    private var phone1TextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null
    private var photoImageView: ImageView? = null
    private var companyTextView: TextView? = null

    /**
     * Inflation has to come first, since the lookups below search only the children already
     * attached. Ids are resolved by name at runtime, so a name with no matching id gives 0 and
     * that field stays null.
     */
    init {
        // Inflate layout if one is set in the styled attributes
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // An id of 0 means the attribute was not set, so takeIf turns it into null and nothing
            // is inflated. Otherwise the layout's views become children of this view.
            val layout = attributes.getResourceId(R.styleable.Firmament_layout, 0).takeIf { it != 0 }
            layout?.run { inflate(context, this, this@SpsClientProfileView) }
        } finally {
            // Styled attributes must be recycled once read, and finally does this even if
            // inflation throws.
            attributes.recycle()
        }

        // Initialise properties
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        nameTextView = findViewById(context.resources.getIdentifier("nameTextView", "id", context.packageName))
        phone1TextView = findViewById(context.resources.getIdentifier("phone1TextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        modifiedAtTextView = findViewById(context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName))
        photoImageView = findViewById(context.resources.getIdentifier("photoImageView", "id", context.packageName))
        companyTextView = findViewById(context.resources.getIdentifier("companyTextView", "id", context.packageName))
    }

    override fun configure(item: SpsClientProfile) {
        titleTextView?.text = item.title
        nameTextView?.text = item.name
        phone1TextView?.text = item.phone1
        createdAtTextView?.text = item.createdAt.formatted()
        // modifiedAt may be null, and in that case the text is cleared rather than left over from
        // an earlier item.
        modifiedAtTextView?.text = item.modifiedAt?.formatted()

        val photo = item.photo
        // Resource 0 clears any image shown for a previously configured profile when this one has
        // no photo.
        if (photo == null || photoImageView == null)
            photoImageView?.setImageResource(0)
        else
            photoImageView?.setPhotoFile(context, photo)

        // The company is shown through its toString form.
        companyTextView?.text = item.company.toString()
    }
}
