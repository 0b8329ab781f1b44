/*
 * Covers the Locations tab: its rows with ping and quota usage, search, rechecking and picking a
 * location. It also covers concurrent ping checks, and what happens to the tunnel and the picked
 * location when one is picked while connected or in a new activity.
 */
package net.obvodex.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.LocationServers

class LocationsTest : AppTest() {
    /**
     * The field's whole text is replaced, so each search stands alone.
     */
    private fun search(query: String) = ui.onNode(hasSetTextAction()).performTextReplacement(query)

    private fun rows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun listShowsEveryServerWithPingAndUsage() {
        tap("Locations")
        // 50 users and 500.0 GB are QuotaService's limits after its reset.
        waitFor("0 / 50 users · 0 B / 500.0 GB")
        Servers.all.forEach { assertTrue(it.name, shown(it.name)) }
        assertEquals(3, rows("users"))   // USA has no limits, so no quota line
        assertTrue(shown("Encrypted"))
        // Three pings: Outside starts listeners only for servers that are not WireGuard, so
        // Thailand gets none.
        ui.waitUntil(10_000) { rows(" ms") == 3 }
    }

    @Test fun checksEndingTogetherKeepEveryPing() {
        // A hundred view models measure at once, to check that checks that end together lose no
        // server's result.
        val models = List(100) { AppViewModel(ui.activity.application) }   // each measures at start
        ui.waitUntil(10_000) { models.all { it.pings.value.keys == Servers.all.map { it.name }.toSet() } }
    }

    @Test fun searchMatchesCountryOrCityIgnoringCase() {
        tap("Locations")
        search("tOKyo")
        assertTrue(shown("Japan"))
        // None of the other locations' country or city contains "tokyo".
        assertFalse(shown("USA") || shown("Poland") || shown("Thailand"))
        search("POL")
        assertTrue(shown("Poland"))
        assertFalse(shown("Japan"))
        search("Atlantis")
        Servers.all.forEach { assertFalse(it.name, shown(it.name)) }
    }

    @Test fun recheckAndServerRowMeasureAgain() {
        tap("Locations")
        ui.waitUntil(10_000) { rows(" ms") == 3 }
        LocationServers.stop(server("Poland"))
        tap("↻ Recheck")
        waitFor("Warsaw · offline")
        // Only Poland's listener is stopped.
        assertEquals(1, rows("Offline"))
        tap("Poland")
        waitFor("Ready for Poland · Warsaw")
        LocationServers.start(server("Poland"))
        tap("Warsaw · offline")   // the server row on home
        waitFor("ALL LOCATIONS")
        ui.waitUntil(10_000) { !shown("Offline") }
    }

    @Test fun pingsAreNotMeasuredWhileConnected() {
        tap("Locations")
        ui.waitUntil(10_000) { rows(" ms") == 3 }
        // Goes back home before AppTest.connect presses the power button there.
        tap("Connect")
        connect()
        LocationServers.stop(server("Japan"))
        tap("Locations")
        tap("↻ Recheck")
        // A fixed pause, since the test expects that nothing changes and there is no event to wait
        // for.
        Thread.sleep(500)
        ui.waitForIdle()
        assertFalse(shown("Offline"))
    }

    @Test fun pickedLocationIsShownAndSurvivesANewActivity() {
        pick("Japan")
        assertTrue(shown("Ready for Japan · Tokyo"))
        // The picked location has to outlive the activity that was closed.
        ui.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Ready for Japan · Tokyo")
        }
    }

    @Test fun pickingWhileConnectedStopsTheTunnelFirst() {
        connect()
        tap("Locations")
        tap("Poland")
        waitFor("NOT PROTECTED")
        assertTrue(shown("Ready for Poland · Warsaw"))
        // Picking while connected does not reconnect to the new location.
        assertEquals(Status.Disconnected, VpnController.state.value.status)
    }
}
