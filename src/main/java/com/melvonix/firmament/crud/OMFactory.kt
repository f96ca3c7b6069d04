package com.melvonix.firmament.crud

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.serialization.getUuidOrNull
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.util.UUID

/**
 * An object that creates objects for a user.
 *
 * @property objectType the object type of the factory (always "om_factory")
 * @property factoryType the object type of the object created by the factory
 * @property instancePermissions the default [com.melvonix.firmament.permissions.Permissions] value for the instance created by the factory
 * @property instanceOwnerUuid the UUID of the instance owner
 * @property instanceGroupUuid the UUID of the instance group
 */
class OMFactory @Throws(ParseException::class, JSONException::class) constructor(json: JSONObject): OMObject(json) {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "om_factories"
    }

    /**
     * Fixed to "om_factory" whatever the JSON holds.
     */
    override var objectType: String = "om_factory"

    /**
     * @suppress
     */
    val factoryType: String = json.getString("factoryType")

    /**
     * @suppress
     */
    val instancePermissions: Int = json.optInt("instancePermissions", 0)

    /**
     * @suppress
     */
    val instanceOwnerUuid: UUID? = json.optStringOrNull("instanceOwnerUuid")?.getUuidOrNull()

    /**
     * @suppress
     */
    val instanceGroupUuid: UUID? = json.optStringOrNull("instanceGroupUuid")?.getUuidOrNull()

    /**
     * Missing UUIDs are written as JSONObject.NULL so the keys stay present; putting a Kotlin null
     * would drop them.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("factoryType", this.factoryType)
            .put("instancePermissions", this.instancePermissions)
            .put("instanceOwnerUuid", this.instanceOwnerUuid?.toString() ?: JSONObject.NULL)
            .put("instanceGroupUuid", this.instanceGroupUuid?.toString() ?: JSONObject.NULL)
    }
}
