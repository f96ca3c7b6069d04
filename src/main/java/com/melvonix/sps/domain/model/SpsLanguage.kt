/*
 * Defines the language domain object, whose JSON form is exactly the base object's, with object
 * type "sps_language" and sync path "sps_languages".
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

class SpsLanguage(json: JSONObject) : DomainObject(json) {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_languages"
    }

    override var objectType: String = "sps_language"

    override fun toJson(): JSONObject {
        return super.toJson()
    }
}
