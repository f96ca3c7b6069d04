/*
 * Shows a MemberProfile in a compound view whose layout comes from the Firmament layout attribute
 * in XML. The constructor inflates that layout into this FrameLayout. It then finds each child
 * view by its id name, so any id the layout lacks leaves that field null. configure copies the
 * profile into the views it found and writes a dash for blank or empty values. It can run again on
 * the same instance, because each call sets every found view anew.
 */
package com.melvonix.sps.contractor.android.view.memberprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.firmament.identity.emailIdentity
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.firmament.setPhotoFile
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.MemberProfile

/**
 * The AttributeSet parameter is non-null, so the view can only be built with an attribute set,
 * such as the one layout inflation supplies.
 */
class MemberProfileView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), MemberProfileViewProtocol {

    /**
     * Each view field stays null when the inflated layout has no view with the matching id name;
     * configure skips null fields through safe calls.
     */
    private var experienceLevelTextView: TextView? = null

    private var languagesTextView: TextView? = null

    private var nationalityTextView: TextView? = null

    private var countryResidenceTextView: TextView? = null

    private var cityResidenceTextView: TextView? = null

    private var phone3TextView: TextView? = null

    private var phone1TextView: TextView? = null

    private var phone2TextView: TextView? = null

    private var profileNotesTextView: TextView? = null

    private var availabilityLastUpdatedTextView: TextView? = null

    private var availableFromTextView: TextView? = null

    private var designationsTextView: TextView? = null

    private var emailTextView: TextView? = null

    private var photoImageView: ImageView? = null

    private var nameTextView: TextView? = null

    private var isVerifiedImageView: ImageView? = null

    init {
        // The returned TypedArray must be recycled, and the finally block does that even if
        // reading the attribute throws.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Firmament,
            0,
            0
        ).apply {
            try {
                // The first Firmament attribute holds the layout to inflate into this view
                val layoutId = getResourceId(R.styleable.Firmament_layout, 0)

                // A missing attribute reads as 0, so nothing is inflated and none of the lookups
                // below can find a view.
                if (layoutId != 0) {
                    // Passing this view as the root attaches the inflated children directly under
                    // this FrameLayout, where findViewById can reach them.
                    inflate(context, layoutId, this@MemberProfileView)
                }
            } finally {
                recycle()
            }
        }

        // Ids are resolved by name at run time; getIdentifier returns 0 for a name absent from the
        // package's resources, and the field then ends up null instead of failing.
        isVerifiedImageView = findViewById(
            context.resources.getIdentifier(
                "isVerifiedImageView",
                "id",
                context.packageName
            )
        )
        nameTextView = findViewById(
            context.resources.getIdentifier(
                "nameTextView",
                "id",
                context.packageName
            )
        )
        availableFromTextView = findViewById(
            context.resources.getIdentifier(
                "availableFromTextView",
                "id",
                context.packageName
            )
        )
        availabilityLastUpdatedTextView = findViewById(
            context.resources.getIdentifier(
                "availabilityLastUpdatedTextView",
                "id",
                context.packageName
            )
        )
        profileNotesTextView = findViewById(
            context.resources.getIdentifier(
                "profileNotesTextView",
                "id",
                context.packageName
            )
        )
        phone2TextView = findViewById(
            context.resources.getIdentifier(
                "phone2TextView",
                "id",
                context.packageName
            )
        )
        phone1TextView = findViewById(
            context.resources.getIdentifier(
                "phone1TextView",
                "id",
                context.packageName
            )
        )
        phone3TextView = findViewById(
            context.resources.getIdentifier(
                "phone3TextView",
                "id",
                context.packageName
            )
        )
        cityResidenceTextView = findViewById(
            context.resources.getIdentifier(
                "cityResidenceTextView",
                "id",
                context.packageName
            )
        )
        countryResidenceTextView = findViewById(
            context.resources.getIdentifier(
                "countryResidenceTextView",
                "id",
                context.packageName
            )
        )
        nationalityTextView = findViewById(
            context.resources.getIdentifier(
                "nationalityTextView",
                "id",
                context.packageName
            )
        )
        languagesTextView = findViewById(
            context.resources.getIdentifier(
                "languagesTextView",
                "id",
                context.packageName
            )
        )
        experienceLevelTextView = findViewById(
            context.resources.getIdentifier(
                "experienceLevelTextView",
                "id",
                context.packageName
            )
        )
        photoImageView = findViewById(
            context.resources.getIdentifier(
                "photoImageView",
                "id",
                context.packageName
            )
        )
        designationsTextView = findViewById(
            context.resources.getIdentifier(
                "designationsTextView",
                "id",
                context.packageName
            )
        )
        emailTextView = findViewById(
            context.resources.getIdentifier(
                "emailTextView",
                "id",
                context.packageName
            )
        )
    }

    /**
     * Every found view is overwritten on each call, so a reused view never keeps text or images
     * from an earlier profile.
     */
    override fun configure(item: MemberProfile) {
        // INVISIBLE rather than GONE keeps the badge's space, so nearby views do not shift between
        // verified and unverified profiles.
        isVerifiedImageView?.visibility = if(item.isVerified) View.VISIBLE else View.INVISIBLE
        val photo = item.photo
        // Without a photo the placeholder is set explicitly, so a reused view does not keep the
        // previous member's picture.
        if(photo != null) photoImageView?.setPhotoFile(context, photo) else photoImageView?.setImageResource(R.drawable.ic_profile_placeholder)
        nameTextView?.text = item.name
        // Designations whose actualObject or title is null are dropped, so titles A, null, B give
        // "A, B". If every entry is dropped the text is empty, because the dash only covers an
        // empty list.
        designationsTextView?.text = if(item.designations.isNotEmpty()) item.designations.mapNotNull { it.actualObject?.title }.joinToString(", ") else "-"
        // Unlike most fields, a null date clears the text instead of showing a dash.
        availableFromTextView?.text = item.availableFrom?.formatted()
        availabilityLastUpdatedTextView?.text = item.availabilityLastUpdated?.formatted()
        // isNullOrBlank treats whitespace-only text as missing, so "  " shows as "-".
        profileNotesTextView?.text = if(item.profileNotes.isNullOrBlank()) "-" else item.profileNotes
        phone1TextView?.text = if(item.phone1.isNullOrBlank()) "-" else item.phone1
        phone2TextView?.text = if(item.phone2.isNullOrBlank()) "-" else item.phone2
        phone3TextView?.text = if(item.phone3.isNullOrBlank()) "-" else item.phone3
        nationalityTextView?.text = if(item.nationality.isNullOrBlank()) "-" else item.nationality
        countryResidenceTextView?.text = if(item.countryResidence.isNullOrBlank()) "-" else item.countryResidence
        cityResidenceTextView?.text = if(item.cityResidence.isNullOrBlank()) "-" else item.cityResidence
        // Each language is joined through its toString; an empty list shows "-".
        languagesTextView?.text = if(item.languages.isNotEmpty()) item.languages.joinToString(", ") else "-"
        // A blank value falls back to "-" inside let, and a null value falls back through the
        // elvis.
        experienceLevelTextView?.text = item.experienceLevel?.let {
            if(it.isBlank()) "-" else it
        } ?: "-"
        // If the user is not loaded or has no email identity, the email view shows "-".
        val user = item.user.actualObject
        val emailIdentity = user?.emailIdentity
        emailTextView?.text = emailIdentity?.identifier ?: "-"
    }
}
