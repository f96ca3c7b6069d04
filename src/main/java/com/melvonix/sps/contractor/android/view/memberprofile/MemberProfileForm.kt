/*
 * Edits a member profile through a layout of text and phone fields, inflated from the Firmament
 * layout attribute and looked up by id name. configure copies a profile into the fields and keeps
 * it. isValid checks the required fields and hands any failures to displayErrors, which routes
 * each one to its field. model writes the field values back into the kept profile, or into a new
 * one built from the current user when none was configured. Any field the layout lacks stays null
 * and is skipped by every method.
 */
package com.melvonix.sps.contractor.android.view.memberprofile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.form.FormError
import com.melvonix.sps.contractor.android.view.form.FormProtocol
import com.melvonix.sps.contractor.android.view.form.PhoneForm
import com.melvonix.sps.contractor.android.view.form.StringForm
import com.melvonix.sps.contractor.android.view.form.value
import com.melvonix.sps.domain.model.MemberProfile

/**
 * Must be built from XML, since the layout to inflate comes from the attrs passed in.
 */
class MemberProfileForm constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<MemberProfile> {

    /**
     * The profile given to configure; model edits this same object in place, and isValid reads its
     * designations directly.
     */
    private var memberProfile: MemberProfile? = null

    private var nameStringForm: StringForm? = null
    private var designationsStringForm: StringForm? = null
    private var profileNotesStringForm: StringForm? = null

    private var phone1StringForm: PhoneForm? = null
    private var phone2StringForm: PhoneForm? = null
    private var phone3StringForm: PhoneForm? = null

    private var cityResidenceStringForm: StringForm? = null
    private var countryResidenceStringForm: StringForm? = null
    private var nationalityStringForm: StringForm? = null
    private var languagesStringForm: StringForm? = null
    private var experienceLevelStringForm: StringForm? = null

    /**
     * The layout is inflated before the id lookups below, because they search this view's
     * children.
     */
    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // A resource id of 0 means no layout was given
            val layoutId: Int? = typedArray.getResourceId(R.styleable.Firmament_layout, 0).takeIf { it != 0 }
            if (layoutId != null) inflate(context, layoutId, this)
        } finally {
            // Recycled in finally so the typed array is released even when inflation throws.
            typedArray.recycle()
        }
        // Ids are resolved by name at run time, so a layout only needs to declare the fields it
        // wants.
        nameStringForm = findViewById(context.resources.getIdentifier("nameStringForm", "id", context.packageName))
        designationsStringForm = findViewById(context.resources.getIdentifier("designationsStringForm", "id", context.packageName))
        profileNotesStringForm = findViewById(context.resources.getIdentifier("profileNotesStringForm", "id", context.packageName))

        phone1StringForm = findViewById(context.resources.getIdentifier("phone1StringForm", "id", context.packageName))
        phone2StringForm = findViewById(context.resources.getIdentifier("phone2StringForm", "id", context.packageName))
        phone3StringForm = findViewById(context.resources.getIdentifier("phone3StringForm", "id", context.packageName))

        cityResidenceStringForm = findViewById(context.resources.getIdentifier("cityResidenceStringForm", "id", context.packageName))
        countryResidenceStringForm = findViewById(context.resources.getIdentifier("countryResidenceStringForm", "id", context.packageName))
        nationalityStringForm = findViewById(context.resources.getIdentifier("nationalityStringForm", "id", context.packageName))
        languagesStringForm = findViewById(context.resources.getIdentifier("languagesStringForm", "id", context.packageName))
        experienceLevelStringForm = findViewById(context.resources.getIdentifier("experienceLevelStringForm", "id", context.packageName))

        // These four fields are display-only: no soft keyboard on focus and disabled, so their
        // text comes only from configure.
        designationsStringForm?.showSoftInputOnFocus = false
        nationalityStringForm?.showSoftInputOnFocus = false
        countryResidenceStringForm?.showSoftInputOnFocus = false
        languagesStringForm?.showSoftInputOnFocus = false

        designationsStringForm?.isEnabled = false
        nationalityStringForm?.isEnabled = false
        countryResidenceStringForm?.isEnabled = false
        languagesStringForm?.isEnabled = false

        // Marked required so that PhoneForm's own isValid, called in isValid below, is expected to
        // reject an empty first phone.
        phone1StringForm?.isRequired = true

    }

    override fun configure(model: MemberProfile?) {
        memberProfile = model

        //String
        nameStringForm?.configure(model?.name)
        // Shows resolved designation titles, dropping references with no object or title, e.g.
        // titles A and B become "A, B".
        designationsStringForm?.configure(model?.designations?.mapNotNull { reference -> reference.actualObject?.title }?.joinToString(", "))
        profileNotesStringForm?.configure(model?.profileNotes)

        // Phone
        phone1StringForm?.configure(model?.phone1)
        phone2StringForm?.configure(model?.phone2)
        phone3StringForm?.configure(model?.phone3)

        cityResidenceStringForm?.configure(model?.cityResidence)
        countryResidenceStringForm?.configure(model?.countryResidence)
        nationalityStringForm?.configure(model?.nationality)
        // Joined with ", " so that model can split the text back on the same separator.
        languagesStringForm?.configure(model?.languages?.joinToString(", "))
        experienceLevelStringForm?.configure(model?.experienceLevel)
    }

    /**
     * Collects every failure before showing any, so all the errors appear in one pass.
     */
    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<MemberProfile>>()

        if (nameStringForm?.model()?.isBlank() == true) errors.add(FormError(MemberProfile::name, Exception("Name is required")))
        // Read from the stored profile, not the disabled field; with no configured profile this
        // check is skipped.
        if (memberProfile?.designations?.isEmpty() == true) errors.add(FormError(MemberProfile::designations, Exception("Designation is required")))
        if (nationalityStringForm?.model()?.isBlank() == true) errors.add(FormError(MemberProfile::nationality, Exception("Nationality is required")))

        if (experienceLevelStringForm?.model()?.isBlank() == true) errors.add(FormError(MemberProfile::experienceLevel, Exception("Experience Level is required")))

        // A missing field is skipped, while a present field whose isValid returns false or null is
        // counted as an error.
        if (phone1StringForm != null && phone1StringForm?.isValid() != true) errors.add(FormError(MemberProfile::phone1, Exception("Invalid phone number format. Example: +6012345678")))
        if (phone2StringForm != null && phone2StringForm?.isValid() != true) errors.add(FormError(MemberProfile::phone2, Exception("Invalid phone number format. Example: +6012345678")))
        if (phone3StringForm != null && phone3StringForm?.isValid() != true) errors.add(FormError(MemberProfile::phone3, Exception("Invalid phone number format. Example: +6012345678")))

        // Called even when the list is empty.
        this.displayErrors(errors.toTypedArray())

        return errors.isEmpty()
    }

    override fun model(): MemberProfile? {
        // With no configured profile, a new one is built from the current user; if there is no
        // user either, the result is null.
        val memberProfile = this.memberProfile ?: OMUniverse.shared().currentUser?.user?.let { MemberProfile(it) }

        memberProfile?.also {member ->

            // String
            nameStringForm?.model()?.takeIf { it.isNotBlank() }?.let { member.name = it }
            profileNotesStringForm?.model()?.let { member.profileNotes = it }

            // Phone
            // A field the layout leaves out keeps the stored number; an emptied field clears it.
            phone1StringForm?.let { member.phone1 = it.model() }
            phone2StringForm?.let { member.phone2 = it.model() }
            phone3StringForm?.let { member.phone3 = it.model() }

            cityResidenceStringForm?.model()?.let { member.cityResidence = it }
            countryResidenceStringForm?.model()?.let { member.countryResidence = it }
            nationalityStringForm?.model()?.let { member.nationality = it }
            // Undoes the join done in configure, e.g. "English, Malay" becomes [English, Malay];
            // an empty field gives a list with one empty string.
            languagesStringForm?.model()?.let { member.languages = it.split(", ").toMutableList() }
        }
        return memberProfile
    }

    /**
     * Each field gets its error rewrapped against String::value, the property a single text field
     * reports on.
     */
    override fun displayErrors(errors: Array<FormError<MemberProfile>>) {
        for (error in errors) {
            when (error.property) {

                //String
                MemberProfile::name -> nameStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::designations -> designationsStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::profileNotes -> profileNotesStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return

                // Properties not listed here, including the three phone numbers, match no branch
                // and are passed over.
                MemberProfile::cityResidence -> cityResidenceStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::countryResidence -> countryResidenceStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::nationality -> nationalityStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::languages -> languagesStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
                MemberProfile::experienceLevel -> experienceLevelStringForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
            }
        }
    }
}
