/*
 * Checks the texts of the first screen, switching between tabs, and that opening Locations
 * measures the pings again.
 */
package net.obvodex.vpn

import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.LocationServers

class HomeTest : AppTest() {
    @Test fun startShowsHome() {
        waitFor("Your IP: 127.0.0.1")
        listOf("Nimbus", "NOT PROTECTED", "00:00:00", "Ready for USA · New York", "USA", "Download", "Upload",
            "Latency", "Protocol", "TUN", "Session data used: 0 B", "Connect", "Locations", "Settings")
            .forEach { assertTrue(it, shown(it)) }
    }

    @Test fun tabsSwitchAndLocationsRemeasures() {
        // Waits for a first measured ping, so that the Offline shown later comes from a new
        // measurement.
        waitFor("ms", substring = true)
        LocationServers.stop(server("USA"))
        tap("Locations")
        waitFor("ALL LOCATIONS")
        waitFor("Offline")
        tap("Settings")
        waitFor("Feedback & report")
        LocationServers.start(server("USA"))
        tap("Locations")
        ui.waitUntil(10_000) { !shown("Offline") }
        // The Connect tab leads back home.
        tap("Connect")
        waitFor("NOT PROTECTED")
    }

    @Test fun settingsShowsItsCards() {
        tap("Settings")
        listOf("Fair use", "DNS protection", "Protection scope", "Engine").forEach { assertTrue(it, shown(it)) }
    }
}
