/*
 * Runs Robolectric tests of the profile edit screen. They cover editing name, languages and photo
 * and saving, which is checked by the requests the server logged, plus the five-language limit,
 * recovering a failed language load by refreshing, and photo picking from camera and gallery.
 * openEditScreen logs in and waits until the form holds the stored name. tapLanguages and
 * takePhoto then drive the list and the camera through Robolectric shadows. The FileProvider cache
 * is cleared before each test so each one's output paths point to its own files.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.edit

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonix.StandIn
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.profilephoto.ProfilePhotoForm
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MemberProfileEditFragmentTest : AppTest() {
    /** FileProvider keeps the first test's file paths for the whole run, but each test has its own files. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun editsNameLanguagesAndPhotoThenSaves() {
        val email = "8-edit@member.example"
        StandIn.server.createMember(email, "secret123")
        // The server log is wrapped so each request line is also collected, and the original is
        // restored in finally for later tests.
        val requests = mutableListOf<String>()
        val log = StandIn.server.log
        StandIn.server.log = { synchronized(requests) { requests += it }; log(it) }
        try {
            openEditScreen(email)

            type(R.id.nameStringForm, "Robin Rigger")
            // Going back with an unsaved name asks for confirmation. The negative button stays on
            // the screen and keeps the typed name.
            activity.onBackPressed()
            val confirmation = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Unsaved Changes", confirmation.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            settle()
            waitFor { innerDestination() == R.id.memberProfileEditFragment && nameField() == "Robin Rigger" }

            click(R.id.languagesLayout)
            waitFor { innerDestination() == R.id.spsLanguageListFragment }
            tapLanguages("English", "French")
            // Done returns the chosen languages to the form, and the name typed earlier must
            // survive the trip.
            view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
            waitFor { innerDestination() == R.id.memberProfileEditFragment }
            waitFor { view<EditText>(R.id.editText, view(R.id.languagesStringForm)).text.toString() == "English, French" }
            assertEquals("Robin Rigger", nameField())

            takePhoto()

            click(R.id.saveButton)
            // The screen closes a moment after the last reply; let that moment pass.
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); innerDestination() == R.id.memberProfileDetailFragment }
            waitFor { "Robin Rigger" in visibleTexts() && "English, French" in visibleTexts() }
            val photo = view<ImageView>(R.id.photoImageView, view(R.id.memberProfileView))
            waitFor { (photo.drawable as? BitmapDrawable)?.let { shadowOf(it.bitmap).createdFromResId == -1 } == true }
        } finally {
            StandIn.server.log = log
        }

        val stored = StandIn.server.resources("member_profiles").first { it.optString("name") == "Robin Rigger" }
        // The languages are stored in the order picked.
        assertEquals(JSONArray().put("English").put("French").toString(), stored.getJSONArray("languages").toString())
        val photoId = stored.getJSONObject("photo").getString("id")
        val photo = StandIn.server.resource("profile_photos", photoId)!!
        assertEquals("image/jpeg", photo.getString("mimetype"))
        assertTrue(photo.getInt("size") > 0)
        val profileId = stored.getString("id")
        synchronized(requests) {
            // Each logged line starts with method and path followed by a space, so the trailing
            // space excludes longer paths.
            assertTrue(requests.any { it.startsWith("PUT /contacts/profile_photos/$photoId ") })
            assertTrue(requests.any { it.startsWith("PUT /contacts/member_profiles/$profileId ") })
            assertTrue(requests.any { it.startsWith("POST /contacts/member_profiles/$profileId/set_designations ") })
        }
    }

    @Test
    fun atMostFiveLanguagesCanBePicked() {
        openEditScreen("8-languages@member.example".also { StandIn.server.createMember(it, "secret123") })
        click(R.id.languagesLayout)
        waitFor { innerDestination() == R.id.spsLanguageListFragment }

        // Six taps leave five checkmarks: the sixth pick, German, is refused.
        tapLanguages("Arabic", "Bahasa Indonesia", "Bahasa Malaysia", "English", "French", "German")
        assertEquals(5, views<ImageView>(R.id.checkmarkImageView).size)
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        waitFor { innerDestination() == R.id.memberProfileEditFragment }
        waitFor { view<EditText>(R.id.editText, view(R.id.languagesStringForm)).text.toString() == "Arabic, Bahasa Indonesia, Bahasa Malaysia, English, French" }
    }

    @Test
    fun aFailedLanguageLoadIsPulledDownAgain() {
        openEditScreen("8-offline@member.example".also { StandIn.server.createMember(it, "secret123") })
        // Stopping the server makes the language load fail and show an error. The server restarts
        // on the same port in finally, so the app's address still reaches it.
        val port = StandIn.server.port
        StandIn.server.stop()
        try {
            click(R.id.languagesLayout)
            waitFor { innerDestination() == R.id.spsLanguageListFragment }
            view<TextView>(R.id.errorTextView)
            click(R.id.dismissButton)
        } finally {
            StandIn.server.start(port)
        }
        // The refresh listener is called through the private mListener field, as a pull would call
        // it.
        val layout = view<SwipeRefreshLayout>(R.id.refreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        tapLanguages("English")
        // Once a row can be tapped, the refresh indicator must have stopped.
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun anEmptyCameraPhotoIsSkippedAndAGalleryPickAfterTheCameraIsTheOneTaken() {
        openEditScreen("8-gallery@member.example".also { StandIn.server.createMember(it, "secret123") })
        // As on a device, a file that holds no picture decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val form = view<ProfilePhotoForm>(R.id.profilePhotoForm)
        // Null when the form has no file, -1 when its file is not a readable image, otherwise the
        // image width.
        fun pickedWidth() = form.rawFile()?.let { ImageIO.read(it)?.width ?: -1 }

        // A camera result with no written file leaves no photo, and a later written 64x48 picture
        // is taken.
        takePhoto(written = false)
        assertEquals(null, pickedWidth())
        takePhoto()
        assertEquals(64, pickedWidth())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.profilePhotoForm)
        // Item 1 of the photo dialog is the gallery; takePhoto uses item 0, the camera.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(1) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        val picture = File(activity.cacheDir, "gallery.jpg").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // The gallery app's picture, as its content provider describes it.
        val uri = Uri.parse("content://gallery.example/images/7")
        // The resolver's cursor maps the picked URI's DATA column to the 40x30 file's path, so the
        // form reads that file and replaces the camera photo.
        shadowOf(form.context.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf(picture.path)))
        })
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        assertEquals(40, pickedWidth())
    }

    private fun openEditScreen(email: String) {
        launch()
        logIn(email, "secret123")
        waitForDestination(R.id.mainFragment)
        view<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.memberProfileDetailFragment
        waitFor { email in visibleTexts() }
        // Edit acts once the profile tab has its profile.
        waitFor { view<View>(R.id.editButton).performClick(); innerDestination() == R.id.memberProfileEditFragment }
        waitFor { nameField() == "Pat Member" }
    }

    /** Runs what the main looper has due, and lets a frame pass so lists lay out their rows. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun innerDestination() = Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id

    private fun nameField() = view<EditText>(R.id.editText, view(R.id.nameStringForm)).text.toString()

    /** Taps each language's row in the list, as shown. */
    private fun tapLanguages(vararg titles: String) {
        val list = view<RecyclerView>(R.id.recyclerView)
        for (title in titles) {
            waitFor { (0 until list.childCount).any { title in visibleTexts(list.getChildAt(it)) } }
            (0 until list.childCount).map { list.getChildAt(it) }.first { visibleTexts(it) == listOf(title) }.performClick()
            settle()
        }
    }

    /**
     * Taps the photo, picks the camera and takes a 64x48 picture: the camera app writes it where the
     * app asked (unless [written] is false), and its result comes back to the screen as the host delivers it.
     */
    private fun takePhoto(written: Boolean = true) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Registering a camera activity lets the app find a handler for ACTION_IMAGE_CAPTURE.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "camera.example.Capture" } })
        click(R.id.profilePhotoForm)
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(0) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The output URI's path starts with /pictures/, and the rest names the file under the
        // external files directory.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file the app's FileProvider names under "pictures", its app-specific external files.
        val file = File(activity.getExternalFilesDir(null), output.path!!.removePrefix("/pictures/"))
        if (written) ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // No result data is sent back, since the picture, if any, was written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
    }
}
