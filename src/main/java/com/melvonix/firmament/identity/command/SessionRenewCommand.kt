/*
 * Adds Session.renew, which queues a RenewCommand with a wrapped completion that marks the
 * returned session inserted only on success. A Permissions.ExecuteException raised while queueing
 * goes straight to the caller's completion, and isInserted is left unchanged.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

fun Session.renew(completion: ((Session?, JSONObject?, Exception?) -> Unit)? = null) {
  val handleResponse: (Session?, JSONObject?, Exception?) -> Unit = { session, response, error ->
    session?.isInserted = error == null
    completion?.invoke(session, response, error)
  }

  try {
    CommandManager.shared.addToQueue(RenewCommand(this, handleResponse))
  } catch (executeException: Permissions.ExecuteException) {
    completion?.invoke(this, null, executeException)
  }
}
