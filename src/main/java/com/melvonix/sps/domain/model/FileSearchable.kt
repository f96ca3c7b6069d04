package com.melvonix.sps.domain.model

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

/**
 * File that carries its body text, synced under `file_searchables`.
 */
open class FileSearchable : OMFile {

    var bodyText: String? = null

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "file_searchables"
    }

    override var objectType = "file_searchable"

    constructor() : super()

    constructor(json: JSONObject) : super(json) {
        // A missing key or a JSON null gives null.
        bodyText = json.optStringOrNull("bodyText")
    }

    override fun toJson(): JSONObject {
        // JSONObject.NULL keeps the key present; putting a plain null would remove it.
        return super.toJson().put("bodyText", bodyText ?: JSONObject.NULL)
    }
}
