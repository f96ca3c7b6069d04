/*
 * Sets the contract of an id, a type string and JSON output, plus a path for sync-supporting
 * companions.
 */
package com.melvonix.firmament.objectmodel

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

interface OMObjectProtocol {
    interface UniverseSyncSupporting {
        abstract val path: String
    }

    var id: UUID
    var objectType: String

    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
