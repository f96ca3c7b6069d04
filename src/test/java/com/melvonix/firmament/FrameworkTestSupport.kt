package com.melvonix.firmament

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.melvonix.firmament.apiclient.OMApiClientProtocol
import com.melvonix.firmament.apiclient.OMApiRestClient
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseDelegate
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps static state between tests, so each test starts the framework's singletons
 * afresh, the way a new process would.
 */
object FrameworkTestSupport {
    fun resetSingletons() {
        for (type in listOf(OMUniverse::class.java, OMApiRestClient::class.java)) {
            type.getDeclaredField("SHARED").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Begins a fresh universe whose REST client talks to [baseUrl]. */
    fun beginUniverse(baseUrl: String) {
        resetSingletons()
        OMUniverse.begin(RuntimeEnvironment.getApplication(), "test-application-key", object : OMUniverseDelegate {
            override fun baseUrlForEnvironment(environment: OMUniverse.Environment) = baseUrl
            override fun apiClientForEnvironment(environment: OMUniverse.Environment): OMApiClientProtocol =
                OMApiRestClient.withBaseUrl(OMUniverse.shared().context, baseUrl)
        })
        OMUniverse.shared().changeEnvironment(OMUniverse.Environment.TEST)
    }

    /** Runs the main looper until [done] holds: Volley delivers its responses there. */
    fun waitFor(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
