package com.melvonix.sps.contractor.android.view.form

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

private fun Context.createPickerOutputFile(compressFormat: Bitmap.CompressFormat): File {
    val imageFileExtension = when (compressFormat) {
        Bitmap.CompressFormat.JPEG -> ".jpg"
        Bitmap.CompressFormat.PNG -> ".png"
        Bitmap.CompressFormat.WEBP -> ".webp"
        else -> ""
    }
    // Random UUID names keep picks from colliding; other formats get no extension.
    return File.createTempFile(UUID.randomUUID().toString(), imageFileExtension, this.cacheDir)
}

private fun Context.createCameraOutputFile(compressFormat: Bitmap.CompressFormat): File {
    val imageFileExtension = when (compressFormat) {
        Bitmap.CompressFormat.JPEG -> ".jpg"
        Bitmap.CompressFormat.PNG -> ".png"
        Bitmap.CompressFormat.WEBP -> ".webp"
        else -> ""
    }
    // getExternalFilesDir returns null if external storage is unavailable; createTempFile then
    // uses the default temp directory.
    return File.createTempFile(UUID.randomUUID().toString(), imageFileExtension, this.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
}

fun Context.cameraIntent(outputFile: File): Intent {
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        // Ensure that there's a camera activity to handle the intent
        try {
            // With no camera activity, the intent is returned without EXTRA_OUTPUT.
            resolveActivity(packageManager)?.also {
                // Throws unless the authority matches a declared provider whose paths cover
                // outputFile; the dialog then reports it.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this@cameraIntent,
                    "$packageName.fileprovider",
                    outputFile
                )

                putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        } catch (ex: Exception) {
            AlertDialog.Builder(this@cameraIntent)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage(ex.localizedMessage)
                .setPositiveButton("OK") { d, _ -> d.dismiss() }
                .show()
        }
    }
}
