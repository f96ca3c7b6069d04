/*
 * Maps a setting record between JSON and typed fields. The constructor reads each field from the
 * given object. toJson adds them to the base object's JSON and writes null values as JSON null, so
 * every key is present.
 */
package com.melvonix.firmament.setting

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

class Setting(json: JSONObject) : OMObject(json) {
    override var objectType: String = "setting"

    /**
     * getString throws JSONException when "key" is absent, so a setting cannot be built without
     * one.
     */
    val key: String = json.getString("key")
    val value: String? = json.optStringOrNull("value")
    val platform: String? = json.optStringOrNull("platform")
    val environment: String? = json.optStringOrNull("environment")
    /**
     * -1 marks absence: a missing or non-numeric field yields -1 and becomes null, and a stored -1
     * also reads as null.
     */
    val minBuildNumber: Int? = json.optInt("minBuildNumber", -1).takeIf { it != -1 }
    val maxBuildNumber: Int? = json.optInt("maxBuildNumber", -1).takeIf { it != -1 }

    override fun toJson(): JSONObject = super.toJson()
        .put("key", key)
        .put("value", value ?: JSONObject.NULL)
        .put("platform", platform ?: JSONObject.NULL)
        .put("environment", environment ?: JSONObject.NULL)
        .put("minBuildNumber", minBuildNumber ?: JSONObject.NULL)
        .put("maxBuildNumber", maxBuildNumber ?: JSONObject.NULL)

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "settings"
    }
}
