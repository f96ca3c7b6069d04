/*
 * Runs a Robolectric test of the member profile tab. It checks that the tab shows the stored
 * profile fields, the email, the designation and a fetched photo, and that its toolbar action
 * opens the settings menu. backOffice edits the stored profile under the server lock and files a
 * generated JPEG as the profile photo, so the app finds it on its first load.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.detail

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import backend.Dates
import backend.ref
import backend.refId
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MemberProfileDetailFragmentTest : AppTest() {

    @Test
    fun showsTheSavedFieldsPhotoAndEmailAndOpensTheSettings() {
        val email = "8-profile@member.example"
        StandIn.server.createMember(email, "secret123", name = "Dana Diver")
        backOffice(email) {
            it.put("cityResidence", "Kuala Lumpur").put("countryResidence", "Malaysia").put("phone2", "+60198765432")
                .put("profileNotes", "Saturation diving").put("languages", JSONArray().put("English").put("Tamil"))
        }
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)
        // Selecting the bottom navigation item opens the profile tab.
        view<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.memberProfileDetailFragment
        waitFor { innerDestination() == R.id.memberProfileDetailFragment }

        waitFor { email in visibleTexts() }
        val texts = visibleTexts()
        val stored = StandIn.server.resources("member_profiles").first { it.optString("name") == "Dana Diver" }
        // The designation is fetched from its store by the id in the profile's first designation
        // reference.
        val designation = StandIn.server.resource("sps_designations", refId(stored.getJSONArray("designations").get(0))!!)!!
        // Some values are set by backOffice, others are read back from the stored profile. The
        // languages appear joined with ", ".
        for (expected in listOf(email, designation.getString("title"), stored.getString("experienceLevel"), "+60123456789", "+60198765432",
                "Kuala Lumpur", "Malaysia", stored.getString("nationality"), "English, Tamil", "Saturation diving")) {
            assertTrue("$expected shown in $texts", expected in texts)
        }
        val photo = view<ImageView>(R.id.photoImageView, view(R.id.memberProfileView))
        // Glide puts the photo it fetched from the stand-in into the view (the placeholder is a resource bitmap).
        waitFor { (photo.drawable as? BitmapDrawable)?.let { shadowOf(it.bitmap).createdFromResId == -1 } == true }

        // The settings action is performed again at each check until the settings menu becomes the
        // destination.
        waitFor { view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_show_settings, 0); innerDestination() == R.id.memberProfileSettingsMenuFragment }
    }

    private fun innerDestination() = Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id

    /** Fills in the member's stored profile and files a photo for it, as the back office would. */
    private fun backOffice(email: String, change: (JSONObject) -> Unit) = with(StandIn.server) {
        synchronized(lock) {
            val userId = userIdOf(email)
            val profile = store.all("member_profiles").first { refId(it.opt("user")) == userId }
            // A 40x30 RGB image is encoded as JPEG, so the photo's bytes and size are real.
            val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
            val photo = JSONObject().put("id", UUID.randomUUID().toString()).put("type", "profile_photo").put("title", "me.jpg")
                .put("createdAt", Dates.now()).put("permissions", 755).put("ownerUuid", userId).put("mimetype", "image/jpeg")
                .put("size", bytes.size).put("ownerProfile", ref(profile.getString("id"), "member_profile"))
            store.put("profile_photos", photo)
            // The file bytes are kept by photo id together with their MIME type.
            store.files[photo.getString("id")] = bytes to "image/jpeg"
            // put returns the profile, so change receives it already linked to the photo.
            change(profile.put("photo", ref(photo.getString("id"), "profile_photo")))
        }
    }
}
