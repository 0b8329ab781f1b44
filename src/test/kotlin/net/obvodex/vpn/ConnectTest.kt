/*
 * Drives connecting and disconnecting through the home screen: the consent dialog, the worker's
 * failures and their messages, engine setup, the session clock and the traffic readouts. Each test
 * starts from AppTest's reset state, and most use its power and connect helpers.
 */
package net.obvodex.vpn

import android.app.Activity
import android.os.Environment
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.LocationServers
import stubs.QuotaService

class ConnectTest : AppTest() {
    /** Makes the next Engine.ensure run setup again, with no external storage to find. */
    private fun breakEngineSetup() {
        // Engine is a Kotlin object, so its private ready flag is cleared on the single instance
        // through reflection.
        Engine::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(Engine, false)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
    }

    @Test fun powerAsksConsentThenConnectsAndTheClockRuns() {
        // The power button is pressed by hand here, so that the consent request can be checked
        // before it is answered.
        ui.onAllNodes(hasClickAction())[0].performClick()
        ui.waitForIdle()
        val consent = shadowOf(ui.activity).nextStartedActivityForResult
        assertNotNull(consent)
        // Until consent is given, nothing is connecting.
        assertTrue(shown("NOT PROTECTED"))
        shadowOf(ui.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("PROTECTED")
        listOf("Connected to USA · New York", "SOCKS5", "00:00:00").forEach { assertTrue(it, shown(it)) }
        advance(1)
        waitFor("00:00:01")
    }

    @Test fun wireGuardConnectsWithTheServiceConfig() {
        connect("Thailand")
        assertTrue(shown("Connected to Thailand · Bangkok"))
        assertTrue(shown("HTTP"))   // every protocol but socks is labelled HTTP
    }

    @Test fun powerAgainDisconnectsAndMeasuresPings() {
        connect()
        advance(2)   // the view model handles the Connected edge
        // Stopping the listener after the connect shows that the ping is measured again once the
        // tunnel is down.
        LocationServers.stop(server("USA"))
        power()
        waitFor("NOT PROTECTED")
        waitFor("New York · offline")
        // VpnUi() is the state with no server, no start time and no error.
        assertEquals(VpnUi(), VpnController.state.value)
    }

    @Test fun secondTapWhileConnectingStops() {
        pick("Thailand")
        synchronized(QuotaService) {   // holds the service's answer, so the connect waits on it
            power()
            waitFor("CONNECTING…")
            // This second press comes while the first connect still waits on the quota service.
            power()
        }
        waitFor("NOT PROTECTED")
        assertEquals(Status.Disconnected, VpnController.state.value.status)
    }

    @Test fun failureShowsItsErrorUntilTheNextAttempt() {
        QuotaService.down = true
        pick("Thailand")
        power()
        waitFor("No WireGuard configuration for Thailand")
        assertTrue(shown("NOT PROTECTED"))
        QuotaService.down = false
        power()
        waitFor("PROTECTED")
        // connecting builds a fresh VpnUi, so an error from the last attempt is gone.
        assertFalse(shown("No WireGuard configuration", substring = true))
    }

    @Test fun failedEngineSetupIsRetriedByTheNextConnect() {
        breakEngineSetup()
        power()
        waitFor("External app storage is unavailable")
        // Only the storage state is put back; the next connect has to run setup again by itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        connect()
    }

    @Test fun engineVersionOrWhySetupFailed() {
        breakEngineSetup()
        val app = RuntimeEnvironment.getApplication()
        // The same call reports the setup failure while setup fails and the engine's version once
        // it succeeds.
        assertEquals("failed to load (IllegalStateException: External app storage is unavailable)", Engine.version(app))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertEquals("1.14.0", Engine.version(app))
    }

    @Test fun clockCountsHoursPastADay() {
        // 90,000,000 ms is 25 hours, so the clock must go past 24:00:00 instead of wrapping.
        VpnController.connected(server("USA"), System.currentTimeMillis() - 90_000_000)
        waitFor("25:00:00")
    }

    @Test fun trafficWhileConnectedAndZeroAfter() {
        // Device totals are set before the connect and raised one second later, so the rates come
        // from the difference.
        traffic(2_000_000, 1_000_000)
        connect()
        advance(1)
        traffic(4_000_000, 1_200_000)
        advance(1)
        waitFor("MB/s")
        listOf("1.0", "100", "KB/s", "Session data used: 1.1 MB").forEach { assertTrue(it, shown(it)) }
        power()
        waitFor("NOT PROTECTED")
        advance(1)
        waitFor("Session data used: 0 B")
        // Only the download and upload readouts remain in plain B/s after the tunnel is down.
        assertEquals(2, ui.onAllNodes(hasText("B/s")).fetchSemanticsNodes().size)
    }
}
