/*
 * Handles a failed body send by wrapping the Volley error as OMApiError. On a "Session
 * Blacklisted" error it clears the session and sends the broadcast only from restoreUserSession's
 * callback, so the owner's completion, called right away, may see the error before that broadcast
 * goes out.
 */
package com.melvonix.firmament.apiclient

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.universe.OMUniverse

internal class SendWithBodyErrorListener(private val owner: SendWithBodyAction): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val omError = OMApiError(error)
        val sessionBlacklisted = omError.jsonApiErrors.firstOrNull { it.title == "Session Blacklisted" }

        if (sessionBlacklisted != null) {
            OMUniverse.shared().clearUserSession()
            OMUniverse.shared().restoreUserSession {
                LocalBroadcastManager.getInstance(OMUniverse.shared().context).sendBroadcastSync(Intent(OMUniverse.ACTION_SESSION_BLACKLISTED))
            }
        }
        owner.completion?.invoke(null, omError)
    }
}
