/*
 * An abstract base that only forwards to the object-model base, either from fresh field values or
 * from a JSON object. By default it gets a random id, the current time and permissions 755.
 */
package com.melvonix.firmament.domain

import com.melvonix.firmament.objectmodel.OMObject

import java.util.Date
import java.util.UUID

import org.json.JSONObject

abstract class DomainObject : OMObject {

    constructor (
        id: UUID = UUID.randomUUID(),
        title: String? = null,
        slug: String? = null,
        createdAt: Date = Date(),
        modifiedAt: Date? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755,
    ) : super(id, title, slug, createdAt, modifiedAt, ownerUuid, groupUuid, permissions)

    constructor (
        json: JSONObject
    ) : super(json)
}
