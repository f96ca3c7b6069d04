/*
 * Holds an identity record and round-trips it through JSON: its IdentityType, identifier, provider
 * string, optional challenge, verification and reset codes, verification time, and a reference to
 * its User. The provider is stored as a separate raw string because identityType.rawValue is just
 * "social" for every social type. Keeping the provider separately lets the JSON constructor
 * rebuild the exact SOCIAL provider.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.serialization.getUuidOrThrow
import com.melvonix.firmament.universe.DeserializationException

import java.util.Date
import java.util.Locale

import org.json.JSONObject

class Identity: OMObject {

    enum class Provider(val rawValue: String) {
        DEFAULT("melvonix.com"),
        FACEBOOK("facebook.com");

        companion object {
            /**
             * Maps a stored string back to its enum case; any string other than the two raw values
             * throws DeserializationException.
             */
            fun withRawValue(rawValue: String): Provider {
                return when (rawValue) {
                    DEFAULT.rawValue -> DEFAULT
                    FACEBOOK.rawValue -> FACEBOOK
                    else -> throw DeserializationException("Unidentified provider: $rawValue")
                }
            }
        }
    }


    sealed class IdentityType(val rawValue: String) {
        object USERPASS: IdentityType("userpass")

        object EMAIL: IdentityType("email")

        object PHONE: IdentityType("phone")

        /**
         * Because SOCIAL is a data class, two SOCIAL values compare equal when their providers
         * match, while the other cases are single objects.
         */
        data class SOCIAL(val provider: Identity.Provider): IdentityType("social")

        companion object {
            /**
             * The provider argument is only used for "social": ("social", FACEBOOK) gives
             * SOCIAL(FACEBOOK), while ("email", FACEBOOK) gives EMAIL.
             */
            fun withRawValue(rawValue: String, provider: Provider = Provider.DEFAULT): IdentityType {
                return when (rawValue) {
                    USERPASS.rawValue -> USERPASS
                    EMAIL.rawValue -> EMAIL
                    PHONE.rawValue -> PHONE
                    "social" -> SOCIAL(provider)
                    else -> throw DeserializationException("Unidentified identityType: $rawValue")
                }
            }
        }
    }


    override var objectType: String = "identity"

    val identityType: IdentityType
    var identifier: String
    /**
     * This constructor derives the private provider from identityType, so here it cannot disagree
     * with a SOCIAL type's provider.
     */
    private var provider: String = Provider.DEFAULT.rawValue

    var challenge: String? = null

    var user: OMReference<User>

    var verificationCode: String? = null
    var resetCode: String? = null
    var verifiedAt: Date? = null

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "identities"
    }

    constructor(
        user: User,
        identityType: IdentityType,
        identifier: String,
        challenge: String? = null
    ): super() {
        this.identityType = identityType
        // Only this constructor lowercases, independent of the device locale. The JSON constructor
        // keeps the identifier as stored.
        this.identifier = identifier.lowercase(Locale.ROOT)
        this.challenge = challenge

        // Getting the provider
        provider = if (identityType is IdentityType.SOCIAL) {
            identityType.provider.rawValue
        } else {
            Provider.DEFAULT.rawValue
        }

        // User reference
        this.user = OMReference(obj = user)
    }

    constructor(json: JSONObject): super(json) {
        // The provider is read before identityType because building a SOCIAL type needs it. An
        // unrecognized provider string therefore throws here even when the type is not social.
        provider = json.getString("provider")
        identityType = IdentityType.withRawValue(json.getString("identityType"), Provider.withRawValue(provider))
        identifier = json.getString("identifier")

        challenge = json.optStringOrNull("challenge")
        verificationCode = json.optStringOrNull("verificationCode")
        resetCode = json.optStringOrNull("resetCode")
        verifiedAt = json.optStringOrNull("verifiedAt").getDateFromIso8601FormatOrNull()

        val userJson: JSONObject = json.optJSONObject("user")
        user = OMReference(
            id = userJson.getString("id").getUuidOrThrow(),
            objectTypeClass = User::class
        )
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("identityType", identityType.rawValue)
            .put("identifier", identifier)
            .put("provider", provider)
            .put("challenge", challenge ?: JSONObject.NULL)
            .put("verificationCode", verificationCode ?: JSONObject.NULL)
            .put("resetCode", resetCode ?: JSONObject.NULL)
            .put("verifiedAt", verifiedAt?.getIso8601Format() ?: JSONObject.NULL)
            .put("user", user.toJson())
    }
}
