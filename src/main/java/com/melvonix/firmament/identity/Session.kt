/*
 * Holds a session's access and refresh tokens plus references to its user and installation, synced
 * under the "sessions" path. Expiry dates are read from each token's exp claim at construction,
 * and the shared timeDrift offset adjusts the device clock for expiry, renewal and extension
 * checks.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.installation.Installation
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import com.melvonix.firmament.universe.DeserializationException

import java.util.Date

import org.json.JSONObject

class Session : OMObject {
    override var objectType: String = "session"
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sessions"

        // Offset added to the device clock before comparing with token expiry dates
        internal var timeDrift: Long = 0
    }

    var token: String
    var refreshToken: String
    internal var tokenExpireAt: Date
    internal var refreshTokenExpireAt: Date
    val user: OMReference<User>
    val installation: OMReference<Installation>

    constructor(json: JSONObject) : super(json) {
        token = json.getString("token")
        refreshToken = json.getString("refreshToken")

        // Expiry dates come from the tokens themselves; a token whose payload is not JSON makes
        // construction fail with DeserializationException.
        tokenExpireAt = token.getJwtExpiryDate()
            ?: throw DeserializationException("token jwtExpiryDate missing")
        refreshTokenExpireAt = refreshToken.getJwtExpiryDate()
            ?: throw DeserializationException("refreshToken jwtExpiryDate missing")

        user = OMReference(
            getUuidOrThrow(json.getJSONObject("user").getString("id")),
            User::class
        )
        installation = OMReference(
            getUuidOrThrow(json.getJSONObject("installation").getString("id")),
            Installation::class
        )
    }

    /**
     * With timeDrift 5000 and tokenExpireAt at 100000 ms, a device time of 97000 becomes 102000,
     * which is after the expiry, so the token counts as expired.
     */
    val hasExpired: Boolean
        get() = Date(Date().time + timeDrift).after(tokenExpireAt)

    val isRenewable: Boolean
        get() = Date(Date().time + timeDrift).before(refreshTokenExpireAt)

    // One minute before the token expires, in device time
    val shouldExtendAt: Date
        get() = Date(tokenExpireAt.time - timeDrift - (60 * 1000))

    /**
     * Expiry dates are not written, since the JSON constructor recomputes them from the tokens.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("token", token)
            .put("refreshToken", refreshToken)
            .put("user", user.toJson())
            .put("installation", installation.toJson())
    }
}
