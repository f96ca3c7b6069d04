/*
 * Groups the user, its identities and an optional profile that RegisterForm builds and reads back.
 */
package com.melvonix.sps.contractor.android.view.auth

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.sps.domain.model.MemberProfile

data class Registration(
    val user: User,
    val identities: Array<Identity>,
    val profile: MemberProfile?,
)
