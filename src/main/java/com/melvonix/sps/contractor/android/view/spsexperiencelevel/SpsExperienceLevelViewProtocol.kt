/*
 * Ties the generic view protocol to experience levels, and SpsExperienceLevelView implements it to
 * provide configure.
 */
package com.melvonix.sps.contractor.android.view.spsexperiencelevel

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsExperienceLevel

interface SpsExperienceLevelViewProtocol: ViewProtocol<SpsExperienceLevel> {

}
