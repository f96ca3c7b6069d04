/*
 * Helpers for picking files: a check for the runtime permission to read external storage, and a
 * lookup of a content Uri's display name through the content resolver.
 */
package com.melvonix.sps.contractor.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns

object FilePickerUtils {
    fun externalFilesPermissionsGranted(activity: Activity): Boolean {
        // Before API 23 permissions are granted at install, so the check returns true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}

fun Uri.getDisplayName(context: Context): String? {
    // The cursor is closed by use; an empty result or null query yields null.
    context.contentResolver?.query(this, null, null, null, null
    )?.use { cursor ->
        return if (cursor.moveToFirst()) {
            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        } else null
    }

    return null
}
