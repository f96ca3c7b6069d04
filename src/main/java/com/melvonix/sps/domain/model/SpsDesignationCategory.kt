/*
 * Designation category holding id-only references to SpsDesignation objects and a designationCount
 * that is read and written as given, not derived from the list.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

class SpsDesignationCategory(json: JSONObject): DomainObject(json) {

    override var objectType: String = "sps_designation_category"

    var designation: MutableList<OMReference<SpsDesignation>>? = mutableListOf()

    var designationCount: Int = 0

    init {

        designationCount = json.optInt("designationCount", 0)

        // For [{"id":…},null,{"id":…}] this yields two references; the null entry fails the
        // JSONObject cast and mapNotNull drops it.
        designation = json.optJSONArray("designation")?.let { jsonArray ->
            (0 until jsonArray.length()).mapNotNull { index ->
                (jsonArray.opt(index) as? JSONObject)?.let {
                    OMReference(it.getString("id").getUuidOrThrow(), SpsDesignation::class)
                }
            }.toMutableList()
        } ?: mutableListOf()
    }

    override fun toJson(): JSONObject {

        // If designation is set to null after construction, put receives null and the key is left
        // out of the JSON.
        val designationJSONArray = designation?.let { list ->
            JSONArray().also { jsonArray ->
                list.forEach {
                    jsonArray.put(it.toJson())
                }
            }
        }

        return super.toJson()
            .put("designation", designationJSONArray)
            .put("designationCount", designationCount)
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_designation_categories"
    }
}
