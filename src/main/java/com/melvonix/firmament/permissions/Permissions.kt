package com.melvonix.firmament.permissions

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse

/**
 * Per Object permissions
 */
fun OMObject.permissions(user: User? = OMUniverse.shared().currentUser?.user): Permissions {
    // The owner check runs before the group check, so an owner who is also in the group gets
    // OWNER.
    val ownerId = this.ownerUuid
    val groupId = this.groupUuid
    // With no user there are no groups, so the result is always OTHERS.
    val groups = user?.groups ?: arrayListOf()

    // 1. Is current user the object owner?
    if (user != null && user.id == ownerId) {
        return Permissions.forRole(Permissions.Role.OWNER, rawPermissions = permissions)
    }

    // 2. current user is in the same group as the object
    val belongsToObjectGroup = groups.firstOrNull { it.id == groupId } != null
    if (belongsToObjectGroup) {
        return Permissions.forRole(Permissions.Role.GROUP, rawPermissions = permissions)
    }

    // 3. Others
    return Permissions.forRole(Permissions.Role.OTHERS, rawPermissions = permissions)
}

/**
 * Read, write and execute rights for one role, taken from unix-style raw permissions written in
 * decimal digits: owner, group, others (755 gives rwx, r-x, r-x).
 */
data class Permissions(val canRead: Boolean, val canWrite: Boolean, val canExecute: Boolean) {
    enum class Role { OWNER, GROUP, OTHERS }

    companion object {
        fun forRole(role: Role, rawPermissions: Int = 755): Permissions {
            val digit = when (role) {
                Role.OWNER -> rawPermissions / 100
                Role.GROUP -> rawPermissions / 10
                Role.OTHERS -> rawPermissions
            } % 10
            return Permissions(digit and 4 != 0, digit and 2 != 0, digit and 1 != 0)
        }
    }

    object ExecuteException : Exception("No permission to execute a command on this object.")

    object WriteException : Exception("No permission to write this object.")
}
