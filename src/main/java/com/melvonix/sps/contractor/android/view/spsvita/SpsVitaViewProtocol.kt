/*
 * Ties ViewProtocol to SpsVita for the vita view, without adding any members.
 */
package com.melvonix.sps.contractor.android.view.spsvita

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsVita

interface SpsVitaViewProtocol : ViewProtocol<SpsVita> {
}
