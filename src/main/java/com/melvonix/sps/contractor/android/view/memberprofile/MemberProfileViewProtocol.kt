/*
 * Ties MemberProfileView to the generic ViewProtocol contract for MemberProfile items.
 */
package com.melvonix.sps.contractor.android.view.memberprofile

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.MemberProfile

interface MemberProfileViewProtocol : ViewProtocol<MemberProfile>
