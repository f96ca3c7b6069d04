package com.melvonix.sps.contractor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import com.melvonix.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stand-in backend, launches the
 * app as a user would, waits for the first screen to settle, prints it and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        waitFor { destination != null && destination != R.id.startFragment }
        repeat(20) { waitFor { true }; Thread.sleep(20) }

        val root = activity.window.decorView
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        val file = File("target/start-screen.png")
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Stand-in backend: ${StandIn.server.baseUrl}")
        println("Screen reached: ${activity.resources.getResourceEntryName(destination!!)}")
        visibleTexts().forEach { println("  | $it") }
        println("Screenshot: ${file.absolutePath}")
    }
}
