/*
 * Models a group party that holds references to member parties and an optional push channel, and
 * converts both to and from JSON. The JSON constructor rebuilds them as id-only references, and
 * toJson writes each reference through its own toJson.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getUuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

open class Group: Party {
    override var objectType: String = "group"
    /**
     * Starts empty for new groups, but the JSON constructor sets it to null when the "parties" key
     * is absent, so callers must handle both cases.
     */
    var parties: MutableList<OMReference<Party>>? = mutableListOf()
    var pushChannel: OMReference<PushChannel>? = null

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "groups"
    }

    constructor(title: String) : super(title = title)

    constructor(json: JSONObject): super(json) {
        parties = json.optJSONArray("parties")?.let { array ->
            val parties = mutableListOf<OMReference<Party>>()
            for (i in 0 until array.length()) {
                (array.opt(i) as? JSONObject)?.let { partyJson ->
                    parties.add(
                        OMReference<Party>(
                            id = partyJson.getString("id").getUuidOrThrow(),
                            objectTypeClass = Party::class
                        )
                    )
                }
            }
            parties
        }
        pushChannel = json.optJSONObject("pushChannel")?.let { channelJson ->
            OMReference<PushChannel>(
                id = channelJson.getString("id").getUuidOrThrow(),
                objectTypeClass = PushChannel::class
            )
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .putOpt("parties", parties?.let {
                val array = JSONArray()
                for (r in it) {
                    array.put(r.toJson())
                }
                array
            })
            .putOpt("pushChannel", pushChannel?.toJson())
    }
}
