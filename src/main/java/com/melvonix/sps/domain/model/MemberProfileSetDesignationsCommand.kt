package com.melvonix.sps.domain.model

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

/**
 * Replaces the whole designation set of a profile, not a single entry.
 */
class MemberProfileSetDesignationsCommand: OMCommand<MemberProfile> {
    /**
     * This name identifies the command in its serialized form.
     */
    override val commandName: String = "set_designations"

    private val designations: List<OMReference<SpsDesignation>>

    /**
     * Creates a new set_designations command for the specified
     * [receiver].
     *
     * @param receiver The object in the universe to perform this
     * command on.
     * @param designations The designations to replace the ones
     * attached to the profile.
     * @param completion Optional completion callback.
     */
    constructor(
        receiver: MemberProfile,
        designations: List<OMReference<SpsDesignation>>,
        completion: ((MemberProfile?, JSONObject?, Exception?) -> Unit)?
    ) : super(receiver, completion) {
        // The list is captured at construction. The payload reflects it as it stands when
        // serialized.
        this.designations = designations
    }

    override fun toJson(): JSONObject {
        // Base command fields come first, and the designations are added on top.
        val json = super.toJson()
        // Only the ids are sent, not the full references.
        json.put("designations", designations.map { it.id })
        return json
    }
}
