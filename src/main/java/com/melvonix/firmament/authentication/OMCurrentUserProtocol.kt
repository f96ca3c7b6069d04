/*
 * Describes the current user as a mutable user and session, plus a read-only authentication flag
 * and group references.
 */
package com.melvonix.firmament.authentication

import com.melvonix.firmament.identity.Group
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference

interface OMCurrentUserProtocol {
    var user: User
    var session: Session
    val isAuthenticated: Boolean
    val groups: Array<OMReference<Group>>
}
