package com.melvonix

import backend.StandInServer

/**
 * One stand-in backend for the whole test run: the app's REST client keeps its base URL, so every
 * test talks to the same server, which the contractor.baseUrl setting points the app at.
 */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer().start(port = 0).also { System.setProperty("contractor.baseUrl", it.baseUrl) }
    }
}
