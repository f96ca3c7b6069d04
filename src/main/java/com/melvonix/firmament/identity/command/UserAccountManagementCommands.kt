/*
 * These extension functions change a User's account status by queueing a command on the shared
 * CommandManager. Each one wraps the caller's completion so that, on success, the local status is
 * set and the user is touched on the shared universe before the caller is called back. The
 * callback always receives this receiver, whatever user the command passes. If queueing throws a
 * Permissions.ExecuteException, the caller's completion gets that exception with a null body, and
 * the status is left unchanged.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

fun User.suspend (
  reason: String,
  completion: (
    (user: User, responseBody: JSONObject?, exception: Exception?) -> Unit
  )? = null
) {
  // The command's user argument is ignored. Status only changes when the command reports a null
  // exception, so a failed request leaves the local user as it was.
  val internalCompletion: (
    user: User?, responseBody: JSONObject?, exception: Exception?
  ) -> Unit = {
      _, responseBody, exception ->
    if (exception == null) {
      // The status is set before touch and before the caller's callback, so both of them see
      // SUSPENDED.
      this@suspend.status = User.Status.SUSPENDED
      OMUniverse.shared().touch(this@suspend)
    }

    completion?.invoke(this@suspend, responseBody, exception)
  }

  // A permission failure during queueing reaches the caller through the same completion instead of
  // being thrown, so callers handle both kinds of failure in one place.
  try {
    CommandManager.shared.addToQueue(
    SuspendCommand(receiver = this, reason = reason, completion = internalCompletion)
  )
  } catch (e: Permissions.ExecuteException) {
    completion?.invoke(this, null, e)
  }
}

fun User.unsuspend(
  completion: (
    (user: User, responseBody: JSONObject?, exception: Exception?) -> Unit
  )? = null
) {
  val internalCompletion: (
    user: User?, responseBody: JSONObject?, exception: Exception?
  ) -> Unit = {
      _, responseBody, exception ->
    if (exception == null) {
      // Success sets ACTIVE no matter which status the user had before, for example SUSPENDED or
      // DEACTIVATED.
      this@unsuspend.status = User.Status.ACTIVE
      OMUniverse.shared().touch(this@unsuspend)
    }

    completion?.invoke(this@unsuspend, responseBody, exception)
  }

  try {
    CommandManager.shared.addToQueue(
    UnsuspendCommand(receiver = this, completion = internalCompletion)
  )
  } catch (e: Permissions.ExecuteException) {
    completion?.invoke(this, null, e)
  }
}

fun User.deactivate(
  reason: String,
  completion: (
    (user: User, responseBody: JSONObject?, exception: Exception?) -> Unit
  )? = null
) {
  val internalCompletion: (
    user: User?, responseBody: JSONObject?, exception: Exception?
  ) -> Unit = {
      _, responseBody, exception ->
    if (exception == null) {
      // As in suspend, the reason is only forwarded to the command. The local change is limited to
      // status DEACTIVATED plus a touch.
      this@deactivate.status = User.Status.DEACTIVATED
      OMUniverse.shared().touch(this@deactivate)
    }

    completion?.invoke(this@deactivate, responseBody, exception)
  }

  try {
    CommandManager.shared.addToQueue(
      DeactivateCommand(receiver = this, reason = reason, completion = internalCompletion)
    )
  } catch (e: Permissions.ExecuteException) {
    completion?.invoke(this, null, e)
  }
}
