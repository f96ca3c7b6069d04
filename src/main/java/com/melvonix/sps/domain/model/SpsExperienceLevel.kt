/*
 * Experience level record with no fields beyond DomainObject; it sets no objectType of its own and
 * only supplies its sync path.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol

import org.json.JSONObject

class SpsExperienceLevel(json: JSONObject): DomainObject(json) {

    override fun toJson(): JSONObject {

        return super.toJson()
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_experience_levels"
    }
}
