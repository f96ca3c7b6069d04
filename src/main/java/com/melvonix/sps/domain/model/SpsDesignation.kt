/*
 * Designation record that holds a reference to its category and a list of contractor profile
 * references, with a count stored on its own. The constructor reads these from JSON after
 * DomainObject has handled the same object, and toJson appends them to the inherited output.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

class SpsDesignation(json: JSONObject) : DomainObject(json) {

    override var objectType: String = "sps_designation"

    var category: OMReference<SpsDesignationCategory>? = null

    var contractor: MutableList<OMReference<MemberProfile>>? = mutableListOf()

    var contractorCount: Int = 0

    init {

        category = json.optJSONObject("category")?.let {
            OMReference(it.getString("id").getUuidOrThrow(), SpsDesignationCategory::class)
        }

        contractorCount = json.optInt("contractorCount", 0)

        // Non-object entries are skipped and a missing array becomes an empty list, so contractor
        // is non-null right after construction.
        contractor = json.optJSONArray("contractor")?.let { jsonArray ->
            (0 until jsonArray.length()).mapNotNull { index ->
                (jsonArray.opt(index) as? JSONObject)?.let {
                    OMReference(it.getString("id").getUuidOrThrow(), MemberProfile::class)
                }
            }.toMutableList()
        } ?: mutableListOf()
    }

    override fun toJson(): JSONObject {

        // A null contractor list or category puts null, which removes that key from the output
        // rather than writing an empty value.
        val contractorJSONArray = contractor?.let { list ->
            JSONArray().also { jsonArray ->
                list.forEach {
                    jsonArray.put(it.toJson())
                }
            }
        }

        return super.toJson()
            .put("category", category?.toJson())
            .put("contractor", contractorJSONArray)
            .put("contractorCount", contractorCount)
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_designations"
    }
}
