/*
 * Binds the generic ViewProtocol contract to the SpsCompany model type.
 */
package com.melvonix.sps.contractor.android.view.spscompany

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsCompany

interface SpsCompanyViewProtocol : ViewProtocol<SpsCompany>
