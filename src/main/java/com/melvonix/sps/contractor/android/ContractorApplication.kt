/*
 * Starts OMUniverse with the app key and the domain delegate when the process is created, then
 * switches it to the production environment. begin runs before shared() is first used.
 */
package com.melvonix.sps.contractor.android

import android.app.Application
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.SPSKontakteDomainUniverseDelegate

class ContractorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        OMUniverse.begin(this, "YOUR_FIRMAMENT_APP_KEY", SPSKontakteDomainUniverseDelegate)
        OMUniverse.shared().changeEnvironment(OMUniverse.Environment.PRODUCTION)
    }
}
