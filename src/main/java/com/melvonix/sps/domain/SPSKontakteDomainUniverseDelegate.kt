/*
 * Tells the universe framework which base URL and API client to use for each environment. The URL
 * getters read the contractor.baseUrl system property on every access, so setting it before a
 * client is built redirects that client. baseUrlForEnvironment maps development, staging and
 * production and sends every other environment to the development URL. apiClientForEnvironment
 * gives LOCAL_ONLY a local-file client and builds a new REST client for each other environment on
 * every call.
 */
package com.melvonix.sps.domain

import com.melvonix.firmament.apiclient.OMApiClientProtocol
import com.melvonix.firmament.apiclient.OMApiRestClient
import com.melvonix.firmament.apiclient.OMLocalFileApiClient
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseDelegate

object SPSKontakteDomainUniverseDelegate: OMUniverseDelegate {

    /**
     * Development and staging share the same gateway URL. The system property contractor.baseUrl,
     * when set, replaces each of them.
     */
    private val developmentBaseUrl: String get() = System.getProperty("contractor.baseUrl") ?: "https://gateway.example/api/v0.5/contacts"
    private val stagingUrl: String get() = System.getProperty("contractor.baseUrl") ?: "https://gateway.example/api/v0.5/contacts"
    /**
     * Production falls back to its own host, not to the gateway shared by development and staging.
     */
    private val productionUrl: String get() = System.getProperty("contractor.baseUrl") ?: "https://api.example/contacts"

    override fun baseUrlForEnvironment(environment: OMUniverse.Environment): String {
        return when (environment) {
            OMUniverse.Environment.DEVELOPMENT -> developmentBaseUrl
            OMUniverse.Environment.STAGING -> stagingUrl
            OMUniverse.Environment.PRODUCTION -> productionUrl
            else -> developmentBaseUrl
        }
    }

    override fun apiClientForEnvironment(environment: OMUniverse.Environment): OMApiClientProtocol {
        // This when has no else, so it must cover every environment value. A new environment needs
        // its own branch here.
        return when (environment) {
            OMUniverse.Environment.LOCAL_ONLY -> OMLocalFileApiClient()
            // Each REST client is built with OMUniverse.shared().context, which must already be
            // available when the client is requested.
            OMUniverse.Environment.DEVELOPMENT -> OMApiRestClient.withBaseUrl(OMUniverse.shared().context, developmentBaseUrl)
            // TEST has no URL of its own and reuses the development URL.
            OMUniverse.Environment.TEST -> OMApiRestClient.withBaseUrl(OMUniverse.shared().context, developmentBaseUrl)
            OMUniverse.Environment.STAGING -> OMApiRestClient.withBaseUrl(OMUniverse.shared().context, stagingUrl)
            OMUniverse.Environment.PRODUCTION -> OMApiRestClient.withBaseUrl(OMUniverse.shared().context, productionUrl)
        }
    }

}
