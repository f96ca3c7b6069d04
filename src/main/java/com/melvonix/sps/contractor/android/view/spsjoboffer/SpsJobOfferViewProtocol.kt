/*
 * Fixes the ViewProtocol model type to SpsJobOffer for offer views.
 */
package com.melvonix.sps.contractor.android.view.spsjoboffer

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsJobOffer

interface SpsJobOfferViewProtocol: ViewProtocol<SpsJobOffer>
