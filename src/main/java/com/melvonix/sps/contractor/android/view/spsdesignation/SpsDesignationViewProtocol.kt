/*
 * Marks views that can be configured with a SpsDesignation.
 */
package com.melvonix.sps.contractor.android.view.spsdesignation

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsDesignation

interface SpsDesignationViewProtocol : ViewProtocol<SpsDesignation>
