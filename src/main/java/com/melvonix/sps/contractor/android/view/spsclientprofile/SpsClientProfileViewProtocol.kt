/*
 * Binds the generic ViewProtocol contract to the SpsClientProfile model type for views.
 */
package com.melvonix.sps.contractor.android.view.spsclientprofile

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsClientProfile

interface SpsClientProfileViewProtocol : ViewProtocol<SpsClientProfile>
