/*
 * Shows one job offer inside a frame whose child layout is named by the Firmament layout
 * attribute. Its child views are found by resource name, so a layout may supply any subset of
 * them, and each step that touches a missing one is skipped. The constructor reads showOfferStatus
 * and displayMode once, and configure reads the stored flag on every call. Each configure call
 * fills texts from the offer, styles the status label (expiry first, then status), and dims or
 * restores title, sender and logo. Both branches of each styling step write their values, so a row
 * view reused for another offer keeps nothing from the last one.
 */
package com.melvonix.sps.contractor.android.view.spsjoboffer

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.firmament.setPhotoFile
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.SpsJobOffer
import com.melvonix.sps.domain.model.hasExpired

open class SpsJobOfferView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SpsJobOfferViewProtocol {
    /**
     * Written only by setDisplayMode, which chooses its colours from it right away.
     */
    private var displayMode = DisplayMode.LIGHT_CONTENT
    /**
     * Fixed at construction; configure reads it to decide whether non-accepted offers are dimmed.
     */
    private var shouldShowOfferStatus = true

    /**
     * Every view field is nullable because its id may be absent from the inflated layout.
     */
    private var titleTextView: TextView? = null
    private var archiveAtTextView: TextView? = null
    private var expireAtTextView: TextView? = null
    private var withdrawnAtTextView: TextView? = null
    private var respondedAtTextView: TextView? = null
    private var offeredAtTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null
    private var deletedAtTextView: TextView? = null
    private var offerStatusTextView: TextView? = null
    private var offerStatusTextColors: ColorStateList? = null
    private var senderTextView: TextView? = null
    private var recipientTextView: TextView? = null
    private var companyTextView: TextView? = null
    private var companyLogoImageView: ImageView? = null

    init {
        // Default style attribute and resource are both 0, so only the XML attributes and the
        // theme supply values.
        val firmamentAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            val layout = firmamentAttributes.getResourceId(R.styleable.Firmament_layout, 0)
            // A resource id of 0 means the attribute was not set, so nothing is inflated and every
            // later lookup comes back empty.
            if (layout != 0) {
                inflate(context, layout, this)
            }
        } finally {
            // Recycling in finally returns the typed array even if inflation throws.
            firmamentAttributes.recycle()
        }

        // The id is resolved by name at runtime rather than through a generated R.id field, so a
        // layout that lacks this id just leaves the field null.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        archiveAtTextView = findViewById(context.resources.getIdentifier("archiveAtTextView", "id", context.packageName))
        expireAtTextView = findViewById(context.resources.getIdentifier("expireAtTextView", "id", context.packageName))
        withdrawnAtTextView = findViewById(context.resources.getIdentifier("withdrawnAtTextView", "id", context.packageName))
        respondedAtTextView = findViewById(context.resources.getIdentifier("respondedAtTextView", "id", context.packageName))
        offeredAtTextView = findViewById(context.resources.getIdentifier("offeredAtTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        modifiedAtTextView = findViewById(context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName))
        deletedAtTextView = findViewById(context.resources.getIdentifier("deletedAtTextView", "id", context.packageName))
        // This is read here, before configure ever sets a status colour, so the saved colours are
        // the layout's own.
        offerStatusTextView = findViewById(context.resources.getIdentifier("offerStatusTextView", "id", context.packageName))
        // The layout's own label colours, which a status without a style of its own shows.
        offerStatusTextColors = offerStatusTextView?.textColors
        senderTextView = findViewById(context.resources.getIdentifier("senderTextView", "id", context.packageName))
        recipientTextView = findViewById(context.resources.getIdentifier("recipientTextView", "id", context.packageName))
        companyTextView = findViewById(context.resources.getIdentifier("companyTextView", "id", context.packageName))
        companyLogoImageView = findViewById(context.resources.getIdentifier("companyLogoImageView", "id", context.packageName))

        val jobOfferViewAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.SpsJobOfferView, 0, 0)
        try {
            // Missing attribute defaults to true; GONE also frees the label's space in the layout.
            shouldShowOfferStatus = jobOfferViewAttributes.getBoolean(R.styleable.SpsJobOfferView_showOfferStatus, true)
            offerStatusTextView?.visibility = if (shouldShowOfferStatus) View.VISIBLE else View.GONE

            // The integer is used as an enum ordinal: 0 gives LIGHT_CONTENT and 1 gives
            // DARK_CONTENT, and no other value has a matching entry.
            val mode = jobOfferViewAttributes.getInt(R.styleable.SpsJobOfferView_displayMode, 0)
            setDisplayMode(DisplayMode.values()[mode])
        } finally {
            jobOfferViewAttributes.recycle()
        }
    }

    /**
     * Customise display mode, e.g. light or dark content
     *
     * @property LIGHT_CONTENT is default, equivalent to 0.
     * @property DARK_CONTENT is equivalent to 1.
     */
    enum class DisplayMode {
        /**
         * Declaration order is the XML mapping, so reordering these entries changes which
         * attribute value selects which mode.
         */
        LIGHT_CONTENT,
        DARK_CONTENT
    }


    /**
     * Stores the display mode and applies its text colours.
     *
     * @see DisplayMode for possible values
     */
    private fun setDisplayMode(value: DisplayMode) {
        // Only title, sender and posted-date labels are recoloured; all other labels keep their
        // layout colours.
        displayMode = value
        when (displayMode) {
            SpsJobOfferView.DisplayMode.LIGHT_CONTENT -> {
                titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite1))
                senderTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite1))
                offeredAtTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorWhite2))
            }
            SpsJobOfferView.DisplayMode.DARK_CONTENT -> {
                titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorBlack1))
                senderTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorBlack1))
                offeredAtTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorBlack2))
            }
        }
    }

    override fun configure(item: SpsJobOffer) {
        titleTextView?.let {
            // The title shows the company title, the same text as companyTextView, with "-" when
            // the company reference has no resolved object.
            val company = item.company.actualObject
            it.text = company?.title ?: "-"
        }
        // A null date sets null text, which shows as empty and clears any date left by a previous
        // offer.
        archiveAtTextView?.let { it.text = item.archiveAt?.formatted() }
        expireAtTextView?.let { it.text = item.expireAt?.formatted() }
        withdrawnAtTextView?.let { it.text = item.withdrawnAt?.formatted() }
        respondedAtTextView?.let { it.text = item.respondedAt?.formatted() }
        // hh is a 12-hour hour and a adds the AM/PM marker.
        offeredAtTextView?.let { it.text = "Posted on ${item.offeredAt?.formatted("dd MMM yyyy, hh:mm a")}" }
        // createdAt is read without a safe call, so it is always formatted.
        createdAtTextView?.let { it.text = item.createdAt.formatted() }
        modifiedAtTextView?.let { it.text = item.modifiedAt?.formatted() }
        deletedAtTextView?.let { it.text = item.deletedAt?.formatted() }
        offerStatusTextView?.let {
            // The raw value is lowercased and then its first letter is uppercased, e.g. "ACCEPTED"
            // becomes "Accepted"; the expiry check below may replace this text.
            it.text = item.offerStatus?.rawValue?.toLowerCase()?.capitalize()
        }
        recipientTextView?.let { it.text = item.recipient.toString() }
        senderTextView?.let {
            val sender = item.sender.actualObject
            it.text = sender?.name ?: "-"
        }
        companyTextView?.let {
            val company = item.company.actualObject
            it.text = company?.title ?: "-"
        }

        // The company is read again here because the logo branch needs the object itself, not only
        // its title.
        val company = item.company.actualObject
        val companyLogo = company?.logo
        companyLogoImageView?.let {
            if (companyLogo != null) {
                it.setPhotoFile(context, companyLogo)
            } else {
                // The placeholder also replaces a logo left by a previous offer on a reused view.
                it.setImageResource(R.drawable.ic_company_placeholder)
            }
        }

        // process offer status
        if (item.hasExpired) {
            // Expiry wins over the stored status, so an expired offer shows "Expired" whatever its
            // status.
            offerStatusTextView?.text = "Expired"
            offerStatusTextView?.setBackgroundResource(R.drawable.job_offer_expired)
            offerStatusTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorOfferExpired))
        }
        else {
            // A null status and any status not listed here fall through to the reset branch.
            when (item.offerStatus) {
                SpsJobOffer.OfferStatus.Accepted -> {
                    offerStatusTextView?.setBackgroundResource(R.drawable.job_offer_accepted)
                    offerStatusTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorOfferAccepted))
                }
                SpsJobOffer.OfferStatus.Declined -> {
                    offerStatusTextView?.setBackgroundResource(R.drawable.job_offer_declined)
                    offerStatusTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorOfferDeclined))
                }
                SpsJobOffer.OfferStatus.Withdrawn -> {
                    offerStatusTextView?.setBackgroundResource(R.drawable.job_offer_withdrawn)
                    offerStatusTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorOfferWithdrawn))
                }
                else -> {
                    // Resets what an earlier status left on a reused view.
                    offerStatusTextView?.background = null
                    // Both values are null when the layout has no status label, and then nothing
                    // is restored.
                    offerStatusTextColors?.let { offerStatusTextView?.setTextColor(it) }
                }
            }
        }

        // dim title, sender and logo to 40% opacity when the status is shown and the offer is not accepted
        if (shouldShowOfferStatus && item.offerStatus != SpsJobOffer.OfferStatus.Accepted) {
            // Only offerStatus is checked here, not expiry: an expired offer whose status is
            // Accepted stays at full opacity, while a null status counts as not accepted and is
            // dimmed.
            titleTextView?.alpha = 0.4f
            senderTextView?.alpha = 0.4f
            companyLogoImageView?.alpha = 0.4f
        }
        else {
            // Restoring full opacity here undoes dimming left on a reused view by a previous
            // offer.
            titleTextView?.alpha = 1.0f
            senderTextView?.alpha = 1.0f
            companyLogoImageView?.alpha = 1.0f
        }
    }
}
