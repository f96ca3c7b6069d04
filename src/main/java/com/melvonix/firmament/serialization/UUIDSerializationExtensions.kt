/*
 * Parses strings into UUIDs, either throwing on bad input or returning null for null or malformed
 * strings.
 */
package com.melvonix.firmament.serialization

import java.util.UUID

fun String?.getUuidOrNull(): UUID? {
    var uuid: UUID? = null
    try {
        uuid = (this ?: "").getUuidOrThrow()
    } catch (exception: IllegalArgumentException) {
        // Intentionally empty
    }

    return uuid
}

fun String.getUuidOrThrow(): UUID {
    return UUID.fromString(this)
}
