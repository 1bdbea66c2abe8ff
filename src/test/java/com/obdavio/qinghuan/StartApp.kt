package com.obdavio.qinghuan

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test suite): runs the stand-in server, launches the
 * launcher activity as a phone would, prints the visible text of the screen it shows and writes
 * that screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("API (the stand-in server, through its proxy): " + AppHost.baseUrl)
        var activity = AppHost.launch()
        AppHost.waitFor(3_000) { false }
        while (true) {
            val next = AppHost.follow(activity) ?: break
            activity = next
            AppHost.waitFor(2_000) { false }
        }
        println("screen: " + activity.javaClass.name)
        AppHost.visibleText(activity).forEach { println("  " + it) }
        val file = File("target/start-screen.png")
        AppHost.screenshot(activity, file)
        println("screenshot: " + file.absolutePath)
    }
}
