/*
 * Holds a vita as a FileSearchable object with an optional contractor reference, built from a
 * reference or from JSON.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import org.json.JSONObject

class SpsVita : FileSearchable {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_vitas"
    }

    override var objectType = "sps_vita"
    var contractor: OMReference<MemberProfile>? = null

    constructor(contractor: OMReference<MemberProfile>) {
        this.contractor = contractor
    }

    constructor(json: JSONObject) : super(json) {
        // optJSONObject yields null for a missing key, leaving contractor null instead of failing.
        val contractorJSON = json.optJSONObject("contractor")
        this.contractor = contractorJSON?.let {
            OMReference(
                id = getUuidOrThrow(contractorJSON.getString("id")),
                objectTypeClass = MemberProfile::class
            )
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("contractor", contractor?.toJson())
    }
}
