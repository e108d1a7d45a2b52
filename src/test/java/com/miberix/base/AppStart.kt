/*
 * Runs MainActivity once under Robolectric to look at it rather than to assert anything. It builds
 * the activity and drains the looper, then finds the WebView by a depth-first search of the
 * window's views and draws the decor into a bitmap that it saves as PNG.
 */
package com.miberix.base

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric, the app's host here, launches MainActivity with the shipped config.json
 * as Android would, lets the main looper settle, prints the url that the WebView was given and
 * saves a PNG of the window to target/start.png. Run with `mvn test -Dtest=AppStart`; the normal
 * test run does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start, resume and visible, as a launcher tap
        // would.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val decor = activity.window.decorView
        println("WebView url: " + shadowOf(findWebView(decor)).lastLoadedUrl)
        // The bitmap takes the decor's laid-out size, and NATIVE graphics mode makes draw()
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: " + png.absolutePath)
    }

    /**
     * Depth-first in child order; the first WebView found wins, and null if there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
