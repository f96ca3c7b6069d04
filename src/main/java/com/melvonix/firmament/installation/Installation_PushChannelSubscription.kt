package com.melvonix.firmament.installation

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * Adds a channel into the list of push channels of the installation object. The adding request will
 * be queued and executed by the [com.melvonix.firmament.command.CommandManager]. Once the
 * request is completed successfully, the channel is added to the installation's push channels.
 *
 * @param channel Channel obj to add.
 * @param completion The callback that is invoked when the request is completed successfully or
 * unsuccessfully.
 */
fun Installation.subscribeToChannel(channel: PushChannel, completion: ((Installation, JSONObject?, Exception?) -> Unit)? = null) {
	// Local state changes only when the queued command reports no exception. The caller's
	// completion runs afterwards in every case, so on success it sees the updated list.
	val completionToCall: (Installation?, JSONObject?, Exception?) -> Unit = { _, jsonObject, exception ->
		if (exception == null) {
			// Matching is by id, so a channel already in the list is not added twice and the count
			// only moves when the list grows.
			val channelToAdd = pushChannels.find { it.id == channel.id }
			if (channelToAdd == null) {
				pushChannels.add(OMReference(channel))
				pushChannelsCount++
				OMUniverse.shared().touch(this, true)
				OMUniverse.shared().touch(channel, true)
			}
		}

		completion?.invoke(this, jsonObject, exception)
	}

	try {
		CommandManager.shared.addToQueue(SubscribeToChannelCommand(this, channel, completionToCall))
	}
	catch (e: Permissions.ExecuteException) {
		// The exception goes straight to the caller; nothing is queued and local state is left as
		// it was.
		completion?.invoke(this, null, e)
	}
}

/**
 * Removes a channel from the list of push channels of the installation object. The removing request
 * will be queued and executed by the [com.melvonix.firmament.command.CommandManager]. Once the
 * request is completed successfully, the channel is removed from the installation's push channels.
 *
 * @param channel Channel obj to remove.
 * @param completion The callback that is invoked when the request is completed successfully or
 * unsuccessfully.
 */
fun Installation.unsubscribeFromChannel(channel: PushChannel, completion: ((Installation, JSONObject?, Exception?) -> Unit)? = null) {
	val completionToCall: (Installation?, JSONObject?, Exception?) -> Unit = { _, jsonObject, exception ->
		if (exception == null) {
			// A channel that is not in the list changes nothing locally, but completion still
			// reports the result.
			val channelToRemove = pushChannels.find { it.id == channel.id }
			if (channelToRemove != null) {
				pushChannels.remove(OMReference(channel))
				pushChannelsCount--
				OMUniverse.shared().touch(this, true)
				// Pairs with the touch made on the channel when subscribeToChannel added it.
				OMUniverse.shared().release(channel, true)
			}
		}

		completion?.invoke(this, jsonObject, exception)
	}

	try {
		CommandManager.shared.addToQueue(UnsubscribeFromChannelCommand(this, channel, completionToCall))
	}
	catch (e: Permissions.ExecuteException) {
		completion?.invoke(this, null, e)
	}
}

/**
 * Removes all the subscriptions of the installation object. The removing request will be queued and
 * executed by the [com.melvonix.firmament.command.CommandManager]. Once the request is
 * completed, self and the channels that being removed are updated.
 *
 * @param completion The callback that is invoked when the request is completed successfully or
 * unsuccessfully.
 */
fun Installation.removeAllSubscriptions(completion: ((Installation, JSONObject?, Exception?) -> Unit)? = null) {
	val completionToCall: (Installation?, JSONObject?, Exception?) -> Unit = { _, jsonObject, exception ->
		if (exception == null) {
			// Only references whose object is loaded can be released; a null actualObject is
			// skipped.
			pushChannels.forEach {
				it.actualObject?.let { actualObject ->
					OMUniverse.shared().release(actualObject, true)
				}
			}
			// Clearing comes after the release loop, which needs the references to reach each
			// channel.
			pushChannels.clear()
			// Reset rather than decremented, so the count matches the now empty list.
			pushChannelsCount = 0
			OMUniverse.shared().touch(this, true)
		}

		completion?.invoke(this, jsonObject, exception)
	}

	try {
		CommandManager.shared.addToQueue(RemoveAllSubscriptionsCommand(this, completionToCall))
	}
	catch (e: Permissions.ExecuteException) {
		completion?.invoke(this, null, e)
	}
}
