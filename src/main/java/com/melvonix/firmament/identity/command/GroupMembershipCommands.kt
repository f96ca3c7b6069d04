package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.Group
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject

/**
 * Command to Add a [User] to this [Group].
 */
fun Group.addMember(party: User, completion: ((Group?, JSONObject?, Exception?) -> Unit)? = null) {
    // Local membership changes only when the command reports no error; the caller's completion
    // runs either way.
    val internalCompletion: (Group?, JSONObject?, Exception?) -> Unit = { group, json, err ->
        if (err == null) {
            // Add this to the user's groups.
            // Note that this also covers the situation for any local sessions that are being given read access via a group.
            val groups = party.groups ?: mutableListOf()

            // Check to see if it is already there.
            if (groups.find { it.id == this.id } == null) {
                // Skipped when the group is already listed, so repeated adds leave a single entry.
                groups.add(OMReference(this))
            }
            // Reassigned because a fresh list is created when groups was null.
            party.groups = groups

            // Make sure the ObjectCache is updated.
            val me = OMUniverse.shared().currentUser?.user?.id
            // The current user is touched with true, and so is the group; any other user gets a
            // plain touch.
            if (me == party.id) {
                OMUniverse.shared().touch(party, true)

                // Also trigger a touch for the target group so the user will notice its' appearance.
                OMUniverse.shared().touch(this, true)
            } else {
                OMUniverse.shared().touch(party)
            }
        }
        completion?.invoke(this, json, err)
    }

    try {
        val command = GroupAddMemberCommand(this, OMReference(party), internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (err: Permissions.ExecuteException) {
        // Permission failures come back through the caller's completion instead of being thrown,
        // and no local membership is changed.
        completion?.invoke(this, null, err)
    }
}

/**
 * Command to Remove a [User] from this [Group].
 */
fun Group.removeMember(party: User, completion: ((Group?, JSONObject?, Exception?) -> Unit)? = null) {
    val internalCompletion: (Group?, JSONObject?, Exception?) -> Unit = { group, json, err ->
        if (err == null) {
            // Remove this from the user's groups.
            // Note that this also covers the situation for any local sessions that are being given read access via a group.
            party.groups?.let { partyGroups ->

                val groupIndex = partyGroups.indexOfFirst {
                    it.id == this.id
                }

                // Only the first matching entry is removed; a group that is not listed leaves the
                // list as it is.
                if (groupIndex >= 0) {
                    party.groups?.removeAt(groupIndex)
                }
            }

            // Make sure the ObjectCache is updated.
            val me = OMUniverse.shared().currentUser?.user?.id
            // Unlike addMember, only the user is touched here and the group is not.
            if (me == party.id) {
                OMUniverse.shared().touch(party, true)
            } else {
                OMUniverse.shared().touch(party)
            }
        }
        completion?.invoke(this, json, err)
    }

    try {
        val command = GroupRemoveMemberCommand(this, OMReference(party), internalCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (err: Permissions.ExecuteException) {
        completion?.invoke(this, null, err)
    }
}
