/*
 * Country record that adds only its object type and sync path to DomainObject; toJson writes just
 * the inherited fields.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol

import org.json.JSONObject

class SpsCountry(json: JSONObject): DomainObject(json) {

    override var objectType: String = "sps_country"

    override fun toJson(): JSONObject {

        return super.toJson()
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_countries"
    }
}
