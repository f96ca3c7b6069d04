/*
 * Installation records a device installation and converts it to and from JSON. The local
 * constructor fills in defaults: the Build.MODEL device, a random UUID identifier, the current
 * time and the default locale's language. The JSON constructor requires device, identifier and
 * lastLaunchedAt and reads the other fields optionally. toJson writes every field back, nulls
 * included, and writes the push channels as references. pushChannelsCount is stored on its own and
 * is never derived from the size of pushChannels.
 */
package com.melvonix.firmament.installation

import android.os.Build
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.getDateFromIso8601OrThrow
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.serialization.getUuidOrThrow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import java.util.UUID

class Installation : OMObject {
  companion object : OMObjectProtocol.UniverseSyncSupporting {
    override val path = "installations"
  }

  override var objectType = "installation"

  var device: String
  var identifier: String
  var lastLaunchedAt: Date
  var snsEndpointArn: String?
  var pushToken: String?
  var language: String?
  var pushChannelsCount: Int
  /**
   * Only the JSON constructor fills this list. A locally created installation starts with an empty
   * list and a count of 0.
   */
  val pushChannels = mutableListOf<OMReference<PushChannel>>()

  constructor(
      device: String = Build.MODEL,
      identifier: String = UUID.randomUUID().toString(),
      lastLaunchedAt: Date = Date(),
      snsEndpointArn: String? = null,
      pushToken: String? = null
  ) {
    this.device = device
    this.identifier = identifier
    this.lastLaunchedAt = lastLaunchedAt
    this.snsEndpointArn = snsEndpointArn
    this.pushToken = pushToken
    // This is an ISO language code such as "en", not a full locale tag.
    this.language = Locale.getDefault().language
    this.pushChannelsCount = 0
  }

  constructor(json: JSONObject): super(json) {
    this.device = json.getString("device")
    this.identifier = json.getString("identifier")
    // getString throws when the key is absent, so a record without lastLaunchedAt fails the whole
    // constructor.
    this.lastLaunchedAt = json.getString("lastLaunchedAt").getDateFromIso8601OrThrow()
    this.snsEndpointArn = json.optStringOrNull("snsEndpointArn")
    this.pushToken = json.optStringOrNull("pushToken")
    this.language = json.optStringOrNull("language")
    // If the key is absent or not numeric, the count is 0 whatever pushChannels contains.
    this.pushChannelsCount = json.optInt("pushChannelsCount", 0)

    val pushChannelJsonArray = json.optJSONArray("pushChannels")
    if (pushChannelJsonArray != null) {
      // Entries that are not objects are dropped through the as? cast and filterNotNull. An object
      // that lacks "id" still makes getString throw.
      val pushChannels = (0 until pushChannelJsonArray.length()).map {
        (pushChannelJsonArray.opt(it) as? JSONObject)?.let {
          OMReference<PushChannel>(it.getString("id").getUuidOrThrow(), PushChannel::class)
        }
      }.filterNotNull()

      this.pushChannels.addAll(pushChannels)
    }
  }

  override fun toJson(): JSONObject = super.toJson()
      .put("device", device)
      .put("identifier", identifier)
      .put("lastLaunchedAt", lastLaunchedAt.getIso8601Format())
      .put("snsEndpointArn", snsEndpointArn ?: JSONObject.NULL)
      .put("language", language ?: JSONObject.NULL)
      .put("pushToken", pushToken ?: JSONObject.NULL)
      .put("pushChannels", JSONArray().also { pushChannelsArray ->
        pushChannels.forEach { pushChannelsArray.put(it.toJson()) }
      })
      .put("pushChannelsCount", pushChannelsCount)
}
