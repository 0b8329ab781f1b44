package net.obvodex.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.LocationServers
import stubs.Outside
import stubs.Services

/**
 * The app as its host starts it (README: mvn -q test -Dtest=StartApp): Robolectric creates NimbusApp
 * from the manifest and launches MainActivity, with the replacements in stubs/ running. Prints the
 * texts on the first screen, or on the tab that -Dtab names, and writes target/start.png; -Ddown
 * names locations whose listener is not started.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init {
        Outside.start()
        System.getProperty("down")?.split(',')?.forEach { LocationServers.stop(Servers.byName(it)!!) }
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        System.getProperty("tab")?.let { app.onNodeWithText(it).performClick() }
        // "checking…" for the exit IP and "…" for a ping not yet measured
        app.waitUntil(10_000) { app.onAllNodesWithText("…", substring = true).fetchSemanticsNodes().isEmpty() }
        Services.run()
        app.waitForIdle()
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val screen = app.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
