/*
 * Marks views that can be configured with a SpsCountry.
 */
package com.melvonix.sps.contractor.android.view.spscountry

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsCountry

interface SpsCountryViewProtocol : ViewProtocol<SpsCountry>
