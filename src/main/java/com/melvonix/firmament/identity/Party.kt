/*
 * Abstract base for parties such as Group, passing its constructor defaults and its JSON
 * construction straight to OMObject.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMObject

import java.util.Date
import java.util.UUID

import org.json.JSONObject

abstract class Party: OMObject {

    constructor(
        id: UUID = UUID.randomUUID(),
        title: String? = null,
        slug: String? = null,
        createdAt: Date = Date(),
        modifiedAt: Date? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ): super(
        id = id, title = title, slug = slug,
        createdAt = createdAt, modifiedAt = modifiedAt,
        ownerUuid = ownerUuid, groupUuid = groupUuid, permissions = permissions
    )

    constructor(json: JSONObject): super(json)
}
