package com.melvonix.sps.contractor.android.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

object FilePickerUtils {
    fun externalFilesPermissionsGranted(activity: Activity): Boolean {
        // Runtime permissions start at API 23. Below that the install-time grant applies, so this
        // returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}
