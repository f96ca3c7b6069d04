/*
 * Builds the file model for a member's profile photo on top of a photo picker form. configure
 * keeps the owner profile and passes its current photo to the picker. model() returns null unless
 * an owner is set and the form is valid, and otherwise reuses or creates a file for a newly picked
 * image.
 */
package com.melvonix.sps.contractor.android.view.profilephoto

import android.content.Context
import android.util.AttributeSet
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.identity.Profile
import com.melvonix.sps.contractor.android.view.form.PhotoPickerForm
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.ProfilePhoto
import java.io.File

class ProfilePhotoForm @JvmOverloads constructor(context: Context, attrs: AttributeSet) : PhotoPickerForm(context, attrs) {

    private var ownerProfile: Profile? = null

    fun configure(profile: MemberProfile?) {
        ownerProfile = profile
        configure(profile?.photo?.actualObject)
    }

    /* Overridden model */
    override fun model(): OMFile? {
        ownerProfile?.run {
            if (!this@ProfilePhotoForm.isValid())
                return null

            // Profile is valid, check photo
            val rawFile: File? = this@ProfilePhotoForm.rawFile()
            return if (rawFile == null) {
                // No new file is selected
                super.model()
            } else {
                // A newly picked image replaces the content of the existing file object in place,
                // tagged as JPEG. A new ProfilePhoto tied to the owner profile is created only
                // when there was no existing file.
                val existingFile = super.model()
                if (existingFile != null) {
                    existingFile.setFile(rawFile, "image/jpeg")
                    existingFile
                } else {
                    ProfilePhoto(this, rawFile)
                }
            }
        }
        // Reached only when configure has not supplied a profile, so there is no owner to attach a
        // photo to.
        return null
    }
}
