/*
 * Adds lookups that find a user's first identity of a given type and fetch it from the shared
 * OMUniverse by id. References whose actualObject is null are skipped. A null identities list or
 * no match yields null.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.universe.OMUniverse

val User.userpassIdentity: Identity?
    get() = identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.USERPASS }?.let { reference ->
        OMUniverse.shared().find(reference.id, Identity::class)
    }

val User.emailIdentity: Identity?
    get() = identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.EMAIL }?.let { reference ->
        OMUniverse.shared().find(reference.id, Identity::class)
    }

val User.phoneIdentity: Identity?
    get() = identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.PHONE }?.let { reference ->
        OMUniverse.shared().find(reference.id, Identity::class)
    }
