/*
 * Launches MainActivity, checks the drawer's nine entries and the first title, prints the visible
 * texts, and draws the whole window into a PNG. NATIVE graphics mode makes Robolectric render real
 * pixels rather than blank bitmaps.
 */
package com.pelritec.haccpleeti

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The start: MainActivity from the launcher intent, its screen printed and saved as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /** On a phone with Bluetooth on; -Dthermalib.devices="Name=21.5,..." names thermometers in reach. */
    @Test
    fun launcherIntentShowsToolbarDrawerAndFirstScreen() {
        val activity = AppTestSupport.launch(devices = System.getProperty("thermalib.devices") ?: "")
        AppTestSupport.idle(4)

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(listOf("Home", "Devices", "Users", "Checklists", "Corrective Actions", "Settings", "Reports", "Help", "Privacy"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // The first screen shown is Devices, not the Home entry listed first in the drawer.
        assertEquals("Devices", activity.supportActionBar!!.title)

        println("Toolbar: ${activity.supportActionBar!!.title}")
        println("Screen: " + texts(activity.findViewById(R.id.content_frame)).joinToString(" | "))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder is relative to the working directory of the test run.
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects the texts of visible TextViews depth first, including buttons and edit fields. A
     * view that is not VISIBLE hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
