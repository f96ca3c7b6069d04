/*
 * Builds a company group from JSON by reading job-offer, staff and logo references plus two
 * counts, and toJson writes them back on top of the Group fields. References are kept as id-only
 * OMReference objects, so the nested objects are not parsed here. The counts are read and written
 * apart from the lists and are never recomputed from the list sizes.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.identity.Group
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

class SpsCompany(json: JSONObject) : Group(json) {

    override var objectType: String = "sps_company"

    var offers: MutableList<OMReference<SpsJobOffer>>? = mutableListOf()

    var offersCount: Int = 0

    var logo: OMReference<GenImage>? = null

    var staffCount: Int = 0

    var staff: MutableList<OMReference<SpsClientProfile>>? = mutableListOf()

    init {

        // Counts fall back to 0 when the key is absent or not numeric, whatever the length of the
        // offers array.
        offersCount = json.optInt("offersCount", 0)

        // Entries that are not JSON objects are dropped, so [{"id":…},7] yields one reference; a
        // missing array gives an empty list, and an object without an id makes getString throw.
        offers = json.optJSONArray("offers")?.let { jsonArray ->
            (0 until jsonArray.length()).mapNotNull { index ->
                (jsonArray.opt(index) as? JSONObject)?.let {
                    OMReference(it.getString("id").getUuidOrThrow(), SpsJobOffer::class)
                }
            }.toMutableList()
        } ?: mutableListOf()

        logo = json.optJSONObject("logo")?.let {
            OMReference(it.getString("id").getUuidOrThrow(), GenImage::class)
        }

        staffCount = json.optInt("staffCount", 0)

        staff = json.optJSONArray("staff")?.let { jsonArray ->
            (0 until jsonArray.length()).mapNotNull { index ->
                (jsonArray.opt(index) as? JSONObject)?.let {
                    OMReference(it.getString("id").getUuidOrThrow(), SpsClientProfile::class)
                }
            }.toMutableList()
        } ?: mutableListOf()
    }

    override fun toJson(): JSONObject {

        // A null offers list is written as an empty array, unlike staff below.
        val offersJSONArray = JSONArray().also { jsonArray ->
            offers?.forEach {
                jsonArray.put(it.toJson())
            }
        }

        // A missing staff list is written as null, which drops the key
        val staffJSONArray = staff?.let { list ->
            JSONArray().also { jsonArray ->
                list.forEach {
                    jsonArray.put(it.toJson())
                }
            }
        }

        return super.toJson()
            .put("offers", offersJSONArray)
            .put("offersCount", offersCount)
            .put("logo", logo?.toJson())
            .put("staff", staffJSONArray)
            .put("staffCount", staffCount)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_companies"
    }
}
