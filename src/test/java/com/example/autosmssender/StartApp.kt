/*
 * Runs as a single JUnit test: it resolves the manifest's launcher intent, builds that activity
 * through its full lifecycle, then walks the window's view tree twice, once to print visible texts
 * and once to draw into a bitmap written as PNG. The class-level native graphics mode makes
 * drawing produce real pixels.
 */
package com.example.autosmssender

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric plays the phone's launcher. It starts the activity that
 * the manifest's launcher intent names, prints the texts on the screen and saves the screen as
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs work posted during setup so the screen is complete before it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        printTexts(screen)
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        // The path is relative to the working directory, and the quality value does not matter for
        // lossless PNG.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Hidden subtrees are skipped entirely, so a gone layout and all its children print
        // nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
