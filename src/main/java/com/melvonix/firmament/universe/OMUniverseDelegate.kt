package com.melvonix.firmament.universe

import com.melvonix.firmament.apiclient.OMApiClientProtocol

/**
 * Maps each OMUniverse.Environment to the API client and base URL used for it.
 */
interface OMUniverseDelegate {
    /**
     * API client to be used for the given environment.
     */
    fun apiClientForEnvironment(environment: OMUniverse.Environment): OMApiClientProtocol

    /**
     * API base URL for the given environment.
     */
    fun baseUrlForEnvironment(environment: OMUniverse.Environment): String
}
