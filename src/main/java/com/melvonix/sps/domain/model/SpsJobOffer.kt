/*
 * Models a job offer read from a JSON object and written back to one. The constructor parses five
 * optional ISO-8601 dates, a required status string and three required references whose nested
 * "id" must become a UUID; getString and getJSONObject throw when those keys are missing. Statuses
 * are singletons compared by raw string, and toJson adds the same fields on top of the base
 * object's output. The companion supplies the path used for universe sync.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.serialization.getUuidOrThrow
import java.util.Date
import org.json.JSONObject

class SpsJobOffer(json: JSONObject) : DomainObject(json) {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_job_offers"
    }

    sealed class OfferStatus(val rawValue: String) : Comparable<OfferStatus> {
        companion object {
            // Unknown raw values fall back to Draft
            fun withRawValue(rawValue: String): OfferStatus = when (rawValue) {
                "DRAFT" -> Draft
                "OFFERED" -> Offered
                "ACCEPTED" -> Accepted
                "DECLINED" -> Declined
                "WITHDRAWN" -> Withdrawn
                else -> Draft
            }
        }

        object Draft : OfferStatus("DRAFT")
        object Offered : OfferStatus("OFFERED")
        object Accepted : OfferStatus("ACCEPTED")
        object Declined : OfferStatus("DECLINED")
        object Withdrawn : OfferStatus("WITHDRAWN")

        /**
         * Two statuses are equal when their raw strings match; a non-status argument casts to null
         * and gives false.
         */
        override fun equals(other: Any?): Boolean {
            return rawValue == (other as? OfferStatus)?.rawValue
        }

        /**
         * Orders alphabetically by raw string, so ACCEPTED < DECLINED < DRAFT < OFFERED <
         * WITHDRAWN, which is not lifecycle order.
         */
        override fun compareTo(other: OfferStatus): Int {
            return rawValue.compareTo(other.rawValue)
        }

        override fun toString(): String {
            // Returns the raw code, which is the same text withRawValue maps back to this status.
            return rawValue
        }
    }

    override var objectType: String = "sps_job_offer"

    var deletedAt: Date? = null

    /**
     * optString does not throw when a date key is absent, and the parsed value may be null.
     */
    var archiveAt: Date? = getDateFromIso8601FormatOrNull(json.optString("archiveAt"))
    var expireAt: Date? = getDateFromIso8601FormatOrNull(json.optString("expireAt"))
    var withdrawnAt: Date? = getDateFromIso8601FormatOrNull(json.optString("withdrawnAt"))
    var respondedAt: Date? = getDateFromIso8601FormatOrNull(json.optString("respondedAt"))
    var offeredAt: Date? = getDateFromIso8601FormatOrNull(json.optString("offeredAt"))

    /**
     * Declared nullable, yet the constructor always sets a value: a missing key throws, and an
     * unrecognized string becomes Draft.
     */
    var offerStatus: OfferStatus? = OfferStatus.withRawValue(json.getString("offerStatus"))

    /**
     * The nested object must hold an "id". Only that id and the target class are passed to the
     * reference.
     */
    var sender: OMReference<SpsClientProfile> =
        OMReference(
            json.getJSONObject("sender").getString("id").getUuidOrThrow(),
            SpsClientProfile::class
        )

    var recipient: OMReference<MemberProfile> =
        OMReference(
            json.getJSONObject("recipient").getString("id").getUuidOrThrow(),
            MemberProfile::class
        )

    var company: OMReference<SpsCompany> =
        OMReference(
            json.getJSONObject("company").getString("id").getUuidOrThrow(),
            SpsCompany::class
        )

    override fun toJson(): JSONObject {
        return super.toJson().apply {
            // Dates are written in the ISO-8601 form they are read in. Null dates are written as
            // explicit JSON null, so every key is always present in the output.
            put("archiveAt", archiveAt?.getIso8601Format() ?: JSONObject.NULL)
            put("expireAt", expireAt?.getIso8601Format() ?: JSONObject.NULL)
            put("withdrawnAt", withdrawnAt?.getIso8601Format() ?: JSONObject.NULL)
            put("respondedAt", respondedAt?.getIso8601Format() ?: JSONObject.NULL)
            put("offeredAt", offeredAt?.getIso8601Format() ?: JSONObject.NULL)
            // A null status is written as JSON null, like the dates.
            put("offerStatus", offerStatus ?: JSONObject.NULL)
            put("sender", sender.toJson())
            put("recipient", recipient.toJson())
            put("company", company.toJson())
        }
    }
}
