@file:JvmName("FilePickerUtilsKt")

package com.melvonix.sps.contractor.android.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun Uri.getDisplayName(context: Context): String? {
    // A null resolver, a null cursor or an empty result gives null. use closes the cursor on every
    // return path.
    context.contentResolver?.query(this, null, null, null, null
    )?.use { cursor ->
        return if (cursor.moveToFirst()) {
            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        } else null
    }

    return null
}
