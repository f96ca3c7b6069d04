/*
 * Wraps a user and a session to report the authentication state and the group references.
 */
package com.melvonix.firmament.authentication

import com.melvonix.firmament.identity.Group
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference

class OMCurrentUserDecorator(user: User, session: Session) : OMCurrentUserProtocol {
    override var user: User = user
    override var session: Session = session

    override val groups: Array<OMReference<Group>>
        get() = user.groups?.toTypedArray() ?: arrayOf()

    override val isAuthenticated: Boolean get() {
        // This is false when identities is null or empty, or when no identity resolves to an
        // object with verifiedAt set, even if the user and session are inserted and unexpired.
        return (this.user.isInserted && this.session.isInserted && !this.session.hasExpired) && (this.user.identities?.any { it.actualObject?.verifiedAt != null } ?: false)
    }

}
