/*
 * Defines the remove_member command on a Group, which carries a reference to the Party being
 * removed.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.Group
import com.melvonix.firmament.identity.Party
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

/**
 * Command to Remove a [User] from a [Group].
 */
internal class GroupRemoveMemberCommand(
    receiver: Group,
    private val party: OMReference<Party>,
    completion: ((Group?, JSONObject?, Exception?) -> Unit)?
): OMCommand<Group>(receiver, completion) {

    override val commandName: String get() = "remove_member"

    override fun toJson(): JSONObject {
        // The party is serialized through its reference's toJson and stored under the party key
        // alongside the base command fields.
        return super.toJson().put("party", this.party.toJson())
    }
}
