/*
 * Queues a verify command for an Identity and wraps the caller's completion. On a successful
 * result, the wrapper stamps the identity as verified and refreshes it in the universe.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.util.Date

// Verify an Identity by creating a VerifyCommand and adding it to the queue.
fun Identity.verify(completion: ((Identity?, JSONObject?, Exception?) -> Unit)? = null) {
    val internalCompletion: (Identity?, JSONObject?, Exception?) -> Unit = { identity, json, err ->
        if (err == null) {
            // The timestamp is the device clock at callback time, not a value read from the server
            // reply.
            this.verifiedAt = Date()
            OMUniverse.shared().touch(this, true)
        }
        completion?.invoke(this, json, err)
    }

    try {
        val command = VerifyCommand(this, internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (err: Permissions.ExecuteException) {
        completion?.invoke(this, null, err)
    }
}
