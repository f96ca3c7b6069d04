/*
 * Runs Robolectric tests of the CV tab against StandIn.server. They cover uploading a PDF picked
 * through the system picker and viewing it, a failed upload, and a download that finishes only
 * after its screen has been left. openCvTab creates the member first and lets a callback edit the
 * server's data under its lock, then launches the app and opens the tab. pickPdf walks through the
 * storage permission and the chooser before delivering a URI. PickedDocuments answers the name
 * query for that URI, and dialog finds the AlertDialog that shows a given title.
 */
package com.melvonix.sps.contractor.android.feature.cv

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import com.github.barteksc.pdfviewer.PDFView
import com.melvonix.StandIn
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.model.SpsVita
import com.melvonix.sps.contractor.android.AppTest
import com.melvonix.sps.contractor.android.R
import backend.Dates
import backend.ref
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SpsVitaTest : AppTest() {
    /**
     * A minimal PDF document. It is the picked file's content and the slow host's response body,
     * and the downloaded copy is compared with it byte for byte.
     */
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".toByteArray()

    @Test
    fun uploadedPdfIsShownOnTheCardAndViewedAsTheSameBytes() {
        // With no vita yet, the tab shows its empty upload layout, and the email link must address
        // the server's cv_submission_email setting.
        openCvTab("10-upload@member.example")
        assertEquals(View.VISIBLE, view<View>(R.id.emptyUploadLayout).visibility)
        click(R.id.emailLinkTextView)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(listOf(StandIn.server.resources("settings").single { it.optString("key") == "cv_submission_email" }.getString("value")), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // The authority is DOCUMENTS, so PickedDocuments answers the form's name query for this
        // URI and the shadow resolver supplies the bytes. Both are registered before pickPdf
        // delivers the URI.
        val uri = Uri.parse("content://$DOCUMENTS/document/my-cv.pdf")
        Robolectric.setupContentProvider(PickedDocuments::class.java, DOCUMENTS)
        shadowOf(activity.contentResolver).registerInputStream(uri, pdf.inputStream())
        pickPdf(uri)
        waitForForm()
        assertEquals("my-cv.pdf", view<TextView>(R.id.titleTextView).text.toString())
        click(R.id.uploadButton)

        // After the upload is confirmed, the app returns to the menu and offers an availability
        // update, which the negative button declines.
        dialog("Upload Completed!").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { innerDestination == R.id.spsVitaMenuFragment }
        val offer = dialog("Success")
        assertEquals("Update Availability", offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("my-cv.pdf", view<TextView>(R.id.titleTextView, view(R.id.spsVitaView)).text.toString())
        // Exactly one stored vita must carry the picked file's name; single fails on none or
        // several.
        val vita = StandIn.server.resources("sps_vitas").single { it.optString("title") == "my-cv.pdf" }
        // A vita has no body text; the null the app sent comes back as no text, not "null".
        assertNull(OMUniverse.shared().find<SpsVita>(UUID.fromString(vita.getString("id")))!!.bodyText)

        click(R.id.spsVitaView)
        waitFor { innerDestination == R.id.spsVitaDetailFragment }
        val pdfView = view<PDFView>(R.id.pdfView)
        // The viewer loads the file after the detail screen opens, so the test waits until it
        // reports a loaded file.
        waitFor { pdfView.loadedFile != null }
        // The detail screen downloads the file from the vita's url into a cache file named after it.
        assertEquals(vita.getString("url").substringAfterLast('/'), pdfView.loadedFile!!.name)
        assertArrayEquals(pdf, pdfView.loadedFile!!.readBytes())
    }

    @Test
    fun failedUploadShowsTheErrorAndLeavesTheFormUsable() {
        openCvTab("10-upload-error@member.example")
        // Nothing in this test creates this cache file, so reading it for the upload fails and the
        // error names it.
        pickPdf(Uri.fromFile(File(activity.cacheDir, "gone.pdf")))
        waitForForm()
        click(R.id.uploadButton)

        assertTrue(view<TextView>(R.id.errorTextView).text.contains("gone.pdf"))
        // Dismissing removes the error view, and cancel must still lead back to the menu.
        click(R.id.dismissButton)
        waitFor { views<View>(R.id.errorTextView).isEmpty() }
        click(R.id.cancelButton)
        waitFor { innerDestination == R.id.spsVitaMenuFragment }
    }

    @Test
    fun aDownloadThatEndsAfterTheDetailScreenIsLeftIsDropped() {
        // The CV's file is on a slow host: it takes the request and answers when told to.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { host ->
            var vitaId = ""
            // The callback runs under the server lock before launch. It files a vita whose url
            // points at the slow host and links it from the member profile both ways.
            openCvTab("10-slow@member.example") { user ->
                val profile = StandIn.server.profilesOf(user).first { it.getString("type") == "member_profile" }
                val cv = JSONObject().put("id", UUID.randomUUID().toString().also { vitaId = it }).put("type", "sps_vita").put("title", "slow-cv.pdf")
                    .put("url", "http://127.0.0.1:${host.localPort}/slow-cv.pdf").put("createdAt", Dates.now()).put("permissions", 755)
                    .put("ownerUuid", user).put("contractor", ref(profile.getString("id"), "member_profile"))
                StandIn.server.store.put("sps_vitas", cv)
                profile.put("curriculumVitae", ref(vitaId, "sps_vita"))
            }
            click(R.id.spsVitaView)
            // A 10 ms timeout makes each accept give up quickly, and runCatching turns that
            // timeout into null, so every check returns instead of blocking until the app
            // connects.
            host.soTimeout = 10
            var request: Socket? = null
            waitFor { request = runCatching { host.accept() }.getOrNull(); request != null }
            request!!.use { connection ->
                val toolbar = (view<PDFView>(R.id.pdfView).parent as View).findViewById<Toolbar>(R.id.toolbar)
                (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
                waitFor { innerDestination == R.id.spsVitaMenuFragment && views<View>(R.id.pdfView).isEmpty() }

                // The headers are read up to the blank line that ends them, so the reply starts
                // only after the whole request has arrived.
                val input = connection.getInputStream().bufferedReader()
                while (input.readLine().isNotEmpty()) { }
                connection.getOutputStream().apply {
                    // Content-Length equals pdf.size and the connection closes, so the client
                    // knows where the body ends.
                    write("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\nContent-Length: ${pdf.size}\r\nConnection: close\r\n\r\n".toByteArray())
                    write(pdf)
                    flush()
                }
                // The file is cached under files/<vitaId>/ with its url's last segment as its
                // name, which shows the download completed after the screen was gone.
                waitFor { File(activity.cacheDir, "files/$vitaId/slow-cv.pdf").exists() }
            }
        }
        // The late download must not have moved navigation away from the menu.
        assertEquals(R.id.spsVitaMenuFragment, innerDestination)
    }

    /**
     * This is the current destination of the nested nav host in mainContentContainer, or null when
     * it has none.
     */
    private val innerDestination: Int?
        get() = Navigation.findNavController(activity, R.id.mainContentContainer).currentDestination?.id

    private fun openCvTab(email: String, backOffice: (user: String) -> Unit = {}) {
        // createMember's result is passed to backOffice as the user id. The lock keeps server
        // threads from seeing the edits half done.
        StandIn.server.createMember(email, "Secret123!").also { synchronized(StandIn.server.lock) { backOffice(it) } }
        launch()
        logIn(email, "Secret123!")
        waitForDestination(R.id.mainFragment)
        click(R.id.spsVitaMenuFragment)
        waitFor { innerDestination == R.id.spsVitaMenuFragment }
    }

    /** The form has replaced the menu. */
    private fun waitForForm() = waitFor { innerDestination == R.id.spsVitaFormFragment && views<View>(R.id.emptyUploadLayout).isEmpty() }

    /** Upload, the storage permission granted, then the picker's result ([uri]) as the host delivers it. */
    private fun pickPdf(uri: Uri) {
        // Without the permission, upload asks for READ_EXTERNAL_STORAGE alone. The test grants it,
        // feeds the result back and runs the main looper so the chooser gets started.
        click(R.id.uploadButton)
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        // The chooser carries the real picker in EXTRA_INTENT, and the result is delivered against
        // the chooser's intent.
        val chooser = shadow.nextStartedActivityForResult
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/pdf", picker.type)
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun dialog(title: String): AlertDialog {
        // The latest dialog must be an AlertDialog that is showing and has the title among its
        // visible texts.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && title in visibleTexts(it.window!!.decorView) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The documents app the picker returns from: it names each document by its last path segment. */
    class PickedDocuments : ContentProvider() {
        override fun onCreate() = true
        /**
         * The projection and selection are ignored, and one row holds the last path segment as
         * DISPLAY_NAME. For example, …/document/my-cv.pdf gives "my-cv.pdf".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = "application/pdf"
        /**
         * The provider is read-only: insert returns no URI, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        /**
         * This authority is shared by the provider registration and the picked URI.
         */
        const val DOCUMENTS = "documents.example"
    }
}
