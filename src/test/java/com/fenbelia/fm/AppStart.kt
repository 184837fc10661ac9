/*
 * Drives the real app rather than checking it: run loops on wall-clock time, and each pass
 * advances Robolectric's main looper by 100 ms, then sleeps 100 ms so that background threads such
 * as network fetches also progress. texts walks the Compose semantics tree to collect what run
 * prints.
 */
package com.fenbelia.fm

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test: Robolectric plays the host. It launches MainActivity as a launcher does,
 * keeps the main looper and its clock running for -Dseconds (default 60), prints the screen's text
 * whenever it changes, and saves a screenshot to -Dscreenshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The deadline is real time: -Dseconds=5 gives five real seconds, however much simulated
        // time the looper covers; a value that is not a number throws here.
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "60").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Takes the content frame's first child to be the Compose host and that host's first
            // child to be the semantics owner; any other layout fails these casts.
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val text = texts((content.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode).joinToString(" | ")
            // Prints only on a change, so a screen that stays the same prints once.
            if (text != shown) println(text.also { shown = it })
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        // setup has already laid out the window, so the size is not zero, and NATIVE graphics mode
        // makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File(System.getProperty("screenshot", "target/screen.png")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Pre-order walk: a node's own Text items come first, then those of each child, depth first.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
