/*
 * Tests the app's use of the quota service stub: quota rows on Locations, heartbeats while
 * connected and what their answers do to the tunnel, the exit IP lookup and reports sent from
 * Settings. Other devices are simulated by calling the stub over HTTPS directly.
 */
package net.obvodex.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.IpEcho
import stubs.QuotaService

class QuotaTest : AppTest() {
    /** Another device using the quota service. */
    private fun otherDevice(location: String, bytes: Long) {
        // Goes straight to the stub over HTTPS, with the certificate Outside made the JVM trust.
        fun post(path: String, body: String, token: String = "") =
            (URL("https://api.quota-service.example/v1$path").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                outputStream.use { it.write(body.toByteArray()) }
                JSONObject(inputStream.bufferedReader().readText())
            }
        val token = post("/register", "{}").getString("token")
        // A heartbeat makes this device active in the location, and 314,572,800 bytes is 300 ×
        // 1,048,576, shown as 300.0 MB.
        post("/heartbeat", """{"location": "$location", "bytes_delta": $bytes}""", token)
    }

    /** Connected to Japan with 1.5 MB used in the session, sampled before the next heartbeat. */
    private fun connectToJapanAndUse() {
        // Totals start at zero and rise after the connect, so the session has bytes by the next
        // heartbeat.
        traffic(0)
        connect("Japan")
        advance(1)
        traffic(3_145_728)
    }

    private fun report(message: String) {
        ui.onNode(hasSetTextAction()).performTextReplacement(message)
        tap("Send report")
    }

    @Test fun exitIpRefreshedOnConnectAndDisconnect() {
        waitFor("Your IP: 127.0.0.1")
        // With the echo down, the lookup that follows the connect fails; after the disconnect it
        // succeeds again.
        IpEcho.down = true
        connect()
        advance(2)
        waitFor("Your IP: unavailable")
        IpEcho.down = false
        power()
        waitFor("Your IP: 127.0.0.1")
    }

    @Test fun rowsShowStatusWhileDisconnected() {
        otherDevice("Japan", 314_572_800)
        tap("Locations")
        // The row changes only when the view model's loop fetches the status again.
        advanceUntil("1 / 50 users · 300.0 MB / 500.0 GB")
    }

    @Test fun heartbeatWhileConnectedUpdatesTheRow() {
        connectToJapanAndUse()
        advanceUntil("1 / 50 users · 1.5 MB / 500.0 GB")
        assertTrue(shown("PROTECTED"))
    }

    @Test fun heartbeatNotAllowedTearsTheTunnelDown() {
        // 1 shl 20 is 1,048,576 bytes, below the 1.5 MB the session sends; Japan is in the stub's
        // limited set, so its daily cap applies and the heartbeat answers not allowed.
        QuotaService.deviceDayCap = 1L shl 20
        connectToJapanAndUse()
        advanceUntil("NOT PROTECTED")
        assertEquals(Status.Disconnected, VpnController.state.value.status)
    }

    @Test fun offlineHeartbeatKeepsTheTunnelAndItsBytesGoNext() {
        connectToJapanAndUse()
        QuotaService.down = true
        // 25 seconds covers one heartbeat, which fails while the stub is down.
        advance(25)
        assertTrue(shown("PROTECTED"))
        QuotaService.down = false
        traffic(4_194_304)
        // The row's total includes the bytes of the failed heartbeat, so they were sent with the
        // next one.
        advanceUntil("1 / 50 users · 2.0 MB / 500.0 GB")
    }

    @Test fun reportIsSentWithItsCategory() {
        tap("Settings")
        // The category shown is then sent as "bug", and the message arrives trimmed.
        tap("Category: FEEDBACK")
        ui.onNode(hasSetTextAction()).performTextInput("  Tokyo drops at night  ")
        tap("Send report")
        waitFor("Sent — thanks for helping improve Nimbus.")
        val sent = QuotaService.reports.single()
        assertEquals(listOf("bug", "Tokyo drops at night", "USA"), listOf("category", "message", "location").map(sent::getString))
    }

    @Test fun reportNeedsTextAndAService() {
        tap("Settings")
        report("   ")
        waitFor("Write a message first.")
        QuotaService.down = true
        report("hello")
        waitFor("Could not send. Try again when online.")
        // Neither a blank message nor one sent while the stub is down is stored.
        assertTrue(QuotaService.reports.isEmpty())
    }

    @Test fun deviceRegistersOnceAndReusesItsCredentials() {
        tap("Settings")
        report("one")
        waitFor("Sent — thanks for helping improve Nimbus.")
        report("two")
        ui.waitUntil(10_000) { QuotaService.reports.size == 2 }
        // The stub gives each registration a new device ID, so one ID means the device registered
        // once.
        assertEquals(1, QuotaService.reports.map { it.getString("device_id") }.distinct().size)
    }
}
