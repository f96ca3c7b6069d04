/*
 * Models a profile object tied to one user, synced under the "profiles" path, that round-trips
 * through JSON: toJson writes the user reference and optional customer id, and the JSON
 * constructor reads them back.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow

import org.json.JSONObject

open class Profile : OMObject {
    override var objectType: String = "profile"
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "profiles"
    }
    var user: OMReference<User>
    var stripeCustomerId: String? = null

    constructor(user: User): super() {
        this.user = OMReference(user)
        // A profile built from a user is owned by that user, since ownerUuid takes the referenced
        // user's id.
        ownerUuid = this.user.id
    }

    open val isSetupRequired: Boolean
        get() = false

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("user", user.toJson())
            .put("stripeCustomerId", stripeCustomerId ?: JSONObject.NULL)
    }

    constructor(json: JSONObject) : super(json) {
        user = OMReference(
            getUuidOrThrow(json.getJSONObject("user").getString("id")),
            User::class
        )
        stripeCustomerId = json.optStringOrNull("stripeCustomerId")
    }
}
