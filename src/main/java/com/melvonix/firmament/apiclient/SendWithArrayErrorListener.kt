/*
 * Handles a failed array send by wrapping the Volley error as OMApiError; if any JSON API error is
 * titled "Session Blacklisted", the user session is cleared and the blacklisted broadcast is
 * delivered synchronously before the owner's completion gets the error.
 */
package com.melvonix.firmament.apiclient

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.universe.OMUniverse

internal class SendWithArrayErrorListener(private val owner: SendWithArrayAction): Response.ErrorListener {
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
