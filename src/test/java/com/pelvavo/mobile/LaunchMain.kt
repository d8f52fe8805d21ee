package com.pelvavo.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program: MainActivity under Robolectric, printing what its screen shows. Surefire's
 * default includes skip it; the README gives the commands. System properties (through
 * -Dtest.jvmArgs=...): calnevia.access=granted grants the workspace access, calnevia.setup=done
 * leaves the device as a finished terminal set-up does, calnevia.screenshot=FILE saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMain {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(
        compose,
        access = System.getProperty("calnevia.access") == "granted",
        setUp = System.getProperty("calnevia.setup") == "done",
    )

    @Test
    fun launch() {
        compose.waitForIdle()
        val activity = compose.activity
        println("activity: ${activity.javaClass.name} lifecycle=${activity.lifecycle.currentState} app=${activity.application.javaClass.name}")
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        System.getProperty("calnevia.screenshot")?.let { path ->
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            compose.runOnUiThread { decor.draw(Canvas(bitmap)) }
            val out = File(path).absoluteFile
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $out ${decor.width}x${decor.height}")
        }
    }
}
