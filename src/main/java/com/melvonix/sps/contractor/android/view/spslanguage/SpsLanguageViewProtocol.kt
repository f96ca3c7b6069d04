/*
 * Ties ViewProtocol to SpsLanguage for the language cell view, without adding any members.
 */
package com.melvonix.sps.contractor.android.view.spslanguage

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.sps.domain.model.SpsLanguage

interface SpsLanguageViewProtocol : ViewProtocol<SpsLanguage> {
}
