/*
 * Handles a failed upload by wrapping the Volley error as OMApiError; a "Session Blacklisted"
 * error clears the user session and delivers the blacklisted broadcast synchronously, and only
 * then does the owner's completion receive the error.
 */
package com.melvonix.firmament.apiclient

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.universe.OMUniverse

internal class UploadErrorListener(private val owner: UploadAction): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val omError = OMApiError(error)
        val sessionBlacklisted = omError.jsonApiErrors.firstOrNull { it.title == "Session Blacklisted" }

        if (sessionBlacklisted != null) {
            OMUniverse.shared().clearUserSession()
            LocalBroadcastManager.getInstance(OMUniverse.shared().context).sendBroadcastSync(Intent(OMUniverse.ACTION_SESSION_BLACKLISTED))
        }
        owner.completion?.invoke(null, omError)
    }
}
