package com.melvonix.firmament.installation.push

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

/**
 * A push channel is used to communicate with
 * [Installations][Installation] using the "push" feature.
 */
class PushChannel : OMObject {
    override var objectType: String = "push_channel"

    var installationCount: Int = 0

    var topicArn: String? = null

    /**
     * Creates a new push channel owned by the current user, if there is one.
     *
     * @param title the name of the push channel
     */
    constructor(title: String) : super(title = title) {
        installationCount = 0
        // Stays null when no user is signed in, leaving the channel without an owner.
        ownerUuid = OMUniverse.shared().currentUser?.user?.id
    }

    /**
     * Reconstitutes a push channel from its JSON representation.
     */
    @Throws(ParseException::class, JSONException::class)
    constructor(json: JSONObject) : super(json) {
        // optString gives an empty string, never null, for an absent key, so a parsed channel
        // always has a non-null topicArn.
        topicArn = json.optString("topicArn")
        installationCount = json.optInt("installationCount", 0)
    }

    override fun toJson(): JSONObject {
        // putOpt leaves topicArn out entirely while it is null.
        return super.toJson()
            .putOpt("topicArn", topicArn)
            .put("installationCount", installationCount)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        private var channelPath = "push_channels"

        override val path: String
            get() = channelPath
    }
}
