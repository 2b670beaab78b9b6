package com.selsalix.motionvibe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the app as its manifest declares it (App, then the launcher
 * LoginActivity) against the API at -Dapi.url, prints what the first screen shows and writes
 * target/start-screen.png. Not a test of the suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        println("App ${activity.application.javaClass.name} against ${BuildConfig.API_URL}, screen ${activity.javaClass.simpleName}:")
        printShown(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }

    private fun printShown(view: View) {
        if (!view.isShown) return
        when (view) {
            is Spinner -> println("  [dropdown] " + (0 until view.count).map { "'${view.getItemAtPosition(it)}'" })
            is TextView -> if (view.text.isNotEmpty() || view.hint != null) println("  [${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint }}")
            is ViewGroup -> (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
        }
    }
}
