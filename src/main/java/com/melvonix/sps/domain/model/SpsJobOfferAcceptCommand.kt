/*
 * Wraps a job offer in a command named "accept" and passes the completion callback to the base
 * command.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject

class SpsJobOfferAcceptCommand(
    receiver: SpsJobOffer,
    completion: ((offer: SpsJobOffer?, json: JSONObject?, exception: Exception?) -> Unit)?
) : OMCommand<SpsJobOffer>(receiver, completion) {
    override val commandName: String get() = "accept"
}
