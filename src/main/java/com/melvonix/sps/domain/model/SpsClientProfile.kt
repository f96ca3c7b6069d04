/*
 * Parses and serializes a client profile: name, phone, a linked company and photo, and lists of
 * note and sent-offer references with separate counts. Each reference is rebuilt from only the
 * "id" of its JSON object, so nested data beyond the id is dropped on parsing. Absent arrays
 * become empty lists, and absent objects become null.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.identity.Profile
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import org.json.JSONArray
import org.json.JSONObject

class SpsClientProfile : Profile {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "sps_client_profiles"
    }

    override var objectType: String = "sps_client_profile"

    var name: String?
    var phone1: String?
    var notes: List<OMReference<SpsNote>> = mutableListOf()
    /**
     * Read from its own JSON field and never derived from notes, so a profile with notesCount 5
     * and two note entries keeps the value 5.
     */
    var notesCount: Int
    var company: OMReference<SpsCompany>?
    var sentOffers: List<OMReference<SpsJobOffer>> = mutableListOf()
    var sentOffersCount: Int
    var photo: OMReference<ProfilePhoto>?

    /**
     * Parses the client profile from the specified JSON object.
     *
     * @param json The JSON object to parse the instance from.
     */
    constructor(json: JSONObject) : super(json) {
        this.name = json.optStringOrNull("name")
        this.phone1 = json.optStringOrNull("phone1")

        // Defaults to 0 when the key is missing or not numeric.
        this.notesCount = json.optInt("notesCount", 0)
        val notesJson = json.optJSONArray("notes")
        this.notes = if (notesJson != null) {
            val notes = mutableListOf<OMReference<SpsNote>>()
            for (i in 0 until notesJson.length()) {
                // Entries that are not JSON objects are skipped, but an object without an "id"
                // string makes getString throw and aborts the whole parse.
                val noteJson = notesJson.opt(i) as? JSONObject ?: continue
                notes.add(OMReference<SpsNote>(noteJson.getString("id").getUuidOrThrow(), SpsNote::class))
            }
            notes
        } else {
            mutableListOf<OMReference<SpsNote>>()
        }

        // optJSONObject returns null both for a missing key and for an explicit JSON null, so
        // either input gives no company.
        val companyJson = json.optJSONObject("company")
        this.company = if (companyJson != null) {
            OMReference<SpsCompany>(companyJson.getString("id").getUuidOrThrow(), SpsCompany::class)
        } else {
            null
        }

        // Like notesCount, this count is stored as given and may differ from the size of
        // sentOffers.
        this.sentOffersCount = json.optInt("sentOffersCount", 0)
        val jobOffersJson = json.optJSONArray("sentOffers")
        this.sentOffers = if (jobOffersJson != null) {
            val sentOffers = mutableListOf<OMReference<SpsJobOffer>>()
            for (i in 0 until jobOffersJson.length()) {
                val jobOfferJson = jobOffersJson.opt(i) as? JSONObject ?: continue
                sentOffers.add(OMReference<SpsJobOffer>(jobOfferJson.getString("id").getUuidOrThrow(), SpsJobOffer::class))
            }
            sentOffers
        } else {
            mutableListOf<OMReference<SpsJobOffer>>()
        }

        val photoJson = json.optJSONObject("photo")
        this.photo = if (photoJson != null) {
            OMReference<ProfilePhoto>(photoJson.getString("id").getUuidOrThrow(), ProfilePhoto::class)
        } else {
            null
        }
    }

    /**
     * Converts the instance to its JSON representation.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        // Name and phone are written as explicit JSON nulls, so their keys are always present in
        // the output.
        json.put("name", name ?: JSONObject.NULL)
        json.put("phone1", phone1 ?: JSONObject.NULL)
        json.put("notes", JSONArray().apply {
            for (note in notes) {
                put(note.toJson())
            }
        })
        json.put("notesCount", notesCount)
        // In org.json, putting a null value removes the key, so "company" is simply omitted when
        // there is none.
        json.put("company", company?.toJson())
        json.put("sentOffers", JSONArray().apply {
            for (jobOffer in sentOffers) {
                put(jobOffer.toJson())
            }
        })
        json.put("sentOffersCount", sentOffersCount)
        // Like company, "photo" is left out when there is no photo, and the constructor reads that
        // back as null.
        json.put("photo", photo?.toJson())
        return json
    }
}
