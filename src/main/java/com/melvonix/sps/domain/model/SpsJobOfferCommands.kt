/*
 * Accepts or declines a job offer by queueing the matching command with a wrapped callback. On
 * success the wrapper sets the local status and touches the offer in the shared universe before it
 * calls the caller's callback. On failure only the callback runs.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

fun SpsJobOffer.accept(completion: ((offer: SpsJobOffer, json: JSONObject?, exception: Exception?) -> Unit)? = null) {
    // The wrapper ignores the offer the command passes back and reports this receiver instead, so
    // the caller's callback always gets a non-null offer.
    val fullCompletion: (SpsJobOffer?, JSONObject?, Exception?) -> Unit = { _, json, exception ->
        if (exception == null) {
            this.offerStatus = SpsJobOffer.OfferStatus.Accepted
            OMUniverse.shared().touch(this)
        }

        completion?.invoke(this, json, exception)
    }

    try {
        val command = SpsJobOfferAcceptCommand(this, fullCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        // A permission failure while building or queueing the command is reported at once with no
        // JSON, and the status stays unchanged.
        completion?.invoke(this, null, exception)
    }
}

fun SpsJobOffer.decline(completion: ((offer: SpsJobOffer, json: JSONObject?, exception: Exception?) -> Unit)? = null) {
    val fullCompletion: (SpsJobOffer?, JSONObject?, Exception?) -> Unit = { _, json, exception ->
        if (exception == null) {
            this.offerStatus = SpsJobOffer.OfferStatus.Declined
            OMUniverse.shared().touch(this)
        }

        completion?.invoke(this, json, exception)
    }

    try {
        val command = SpsJobOfferDeclineCommand(this, fullCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        completion?.invoke(this, null, exception)
    }
}
