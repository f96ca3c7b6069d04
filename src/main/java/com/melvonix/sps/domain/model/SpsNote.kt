/*
 * Maps a note between JSON and an object whose company, subject and author are held as typed
 * OMReference ids, not loaded objects. The JSON constructor reads what the superclass does not,
 * and toJson adds the same keys to the superclass output, so both must change together.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow
import org.json.JSONObject

class SpsNote : DomainObject {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sps_notes"
    }

    override var objectType = "sps_note"
    var body: String?
    var spsCompany: OMReference<SpsCompany>
    var subject: OMReference<MemberProfile>
    var author: OMReference<SpsClientProfile>

    constructor(json: JSONObject) : super(json) {
        body = json.optString("body")
        // getJSONObject throws a JSONException when the key is missing or not an object, so all
        // three references are required on input.
        val spsCompanyJSON = json.getJSONObject("spsCompany")
        spsCompany = OMReference(
            id = getUuidOrThrow(spsCompanyJSON.getString("id")),
            objectTypeClass = SpsCompany::class
        )
        val subjectJSON = json.getJSONObject("subject")
        subject = OMReference(
            id = getUuidOrThrow(subjectJSON.getString("id")),
            objectTypeClass = MemberProfile::class
        )
        val authorJSON = json.getJSONObject("author")
        author = OMReference(
            id = getUuidOrThrow(authorJSON.getString("id")),
            objectTypeClass = SpsClientProfile::class
        )
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("body", body ?: JSONObject.NULL)
            .put("spsCompany", spsCompany.toJson())
            .put("subject", subject.toJson())
            .put("author", author.toJson())
    }
}
