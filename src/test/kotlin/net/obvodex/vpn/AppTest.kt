package net.obvodex.vpn

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import stubs.IpEcho
import stubs.Outside
import stubs.QuotaService
import stubs.Services

/**
 * MainActivity as the host starts it, with the replacements in stubs/ running. What outlives a
 * test in the JVM is reset first: the stand-ins' settings, the tunnel state and the view model
 * factory that would keep the first test's Application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() {
            Outside.start()
            QuotaService.reset()
            IpEcho.down = false
            VpnController.disconnected()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    fun shown(text: String, substring: Boolean = false) =
        ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for a text while the host runs the services that the app starts. */
    fun waitFor(text: String, substring: Boolean = false) =
        ui.waitUntil("'$text' shown", 10_000) { Services.run(); shown(text, substring) }

    fun tap(text: String) = ui.onNodeWithText(text, substring = true).performClick()

    /** The power button, answering the system's VPN consent dialog when it shows. */
    fun power() {
        ui.onAllNodes(hasClickAction())[0].performClick()
        ui.waitForIdle()
        shadowOf(ui.activity).nextStartedActivityForResult?.let {
            shadowOf(ui.activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        Services.run()
    }

    fun connect(location: String = "USA") {
        if (location != "USA") pick(location)
        power()
        waitFor("PROTECTED")
    }

    fun pick(location: String) {
        tap("Locations")
        tap(location)
        waitFor("Ready for $location", substring = true)
    }

    /** Lets time pass on the main thread, where the view model's loops run, a second at a time. */
    fun advance(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ui.mainClock.advanceTimeBy(1000)
        Thread.sleep(100)   // for what the loops handed to Dispatchers.IO to come back
        ui.waitForIdle()
    }

    /** Lets time pass until a text shows, for the view model's 25 s usage loop. */
    fun advanceUntil(text: String) {
        repeat(30) { if (shown(text)) return else advance(1) }
        waitFor(text)
    }

    fun server(name: String) = Servers.byName(name)!!

    /** Device totals that TrafficStats reports while no tun counters can be read. */
    fun traffic(rx: Int, tx: Int = 0) {
        ShadowTrafficStats.setTotalRxBytes(rx)
        ShadowTrafficStats.setTotalTxBytes(tx)
    }
}
