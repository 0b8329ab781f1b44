/*
 * Holds the screen state for a VPN app and runs the background work behind it. The chosen server,
 * per-server latency, exit IP, traffic stats, per-location usage and report status are each kept
 * in a private MutableStateFlow and exposed read-only. Construction starts a ping sweep, an IP
 * lookup and three loops on viewModelScope. The loops read VpnController.state: one refreshes IP
 * and pings on status changes, one samples byte counters each second into stats, and one uses
 * those stats to send usage heartbeats every 25 seconds, stopping the tunnel when the tracker
 * refuses.
 */
package net.obvodex.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.TrafficStats
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** UI state + non-VPN actions: server selection and connectivity measurement. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs: SharedPreferences = app.getSharedPreferences("nimbus", Context.MODE_PRIVATE)

    /**
     * Restores the last saved server name; when none is stored or the lookup returns null, the
     * server named "USA" is used.
     */
    private val _selected = MutableStateFlow(
        Servers.byName(prefs.getString("selected", null)) ?: Servers.all.first { it.name == "USA" }
    )
    val selected: StateFlow<Server> = _selected.asStateFlow()

    // Server name -> latency string.
    private val _pings = MutableStateFlow<Map<String, String>>(emptyMap())
    val pings: StateFlow<Map<String, String>> = _pings.asStateFlow()

    private val _ip = MutableStateFlow("checking…")
    val ip: StateFlow<String> = _ip.asStateFlow()

    private val _stats = MutableStateFlow(Stats())
    val stats: StateFlow<Stats> = _stats.asStateFlow()

    private val _usage = MutableStateFlow<Map<String, LocationUsage>>(emptyMap())
    val usage: StateFlow<Map<String, LocationUsage>> = _usage.asStateFlow()

    /** Report form status; null until a report is attempted. */
    private val _reportStatus = MutableStateFlow<String?>(null)
    val reportStatus: StateFlow<String?> = _reportStatus.asStateFlow()

    fun sendReport(category: String, message: String) {
        // A message of only whitespace counts as empty and sets a prompt instead of sending.
        if (message.trim().isEmpty()) {
            _reportStatus.value = "Write a message first."
            return
        }
        _reportStatus.value = "Sending…"
        viewModelScope.launch(Dispatchers.IO) {
            // The trimmed text is sent together with the currently selected server's name; the
            // boolean result picks the status text.
            val ok = QuotaTracker.report(
                getApplication(), category, message.trim(), _selected.value.name)
            _reportStatus.value = if (ok)
                "Sent — thanks for helping improve Nimbus."
            else
                "Could not send. Try again when online."
        }
    }

    /** Tunnel state from the VPN controller. */
    val vpn = VpnController.state

    /**
     * The loops run until viewModelScope is cancelled, so each lives exactly as long as this view
     * model.
     */
    init {
        measurePings()
        refreshIp()
        viewModelScope.launch { watchStatus() }
        viewModelScope.launch { sampleTraffic() }
        viewModelScope.launch { refreshUsageLoop() }
    }

    fun select(s: Server) {
        _selected.value = s
        prefs.edit().putString("selected", s.name).apply()
    }

    /** Intent that starts the VPN service for the given server. */
    fun intentFor(server: Server): Intent =
        Intent(getApplication(), NimbusVpnService::class.java).putExtra("server", server.name)

    fun stopIntent(): Intent =
        Intent(getApplication(), NimbusVpnService::class.java).setAction("net.obvodex.vpn.STOP")

    /** Latency per server by TCP connect time, measured only while
     *  disconnected. WireGuard servers show "Encrypted", offline ones "—". */
    fun measurePings() {
        // Pings are skipped while connected or changing state, since a tunnel would distort
        // connect times; watchStatus calls this again after disconnect.
        if (VpnController.state.value.status != Status.Disconnected) return
        viewModelScope.launch(Dispatchers.IO) {
            // Each server gets its own async task, and awaitAll waits until every map entry is
            // written.
            Servers.all.map { server ->
                async {
                    if (server.knownOffline) {
                        _pings.update { it + (server.name to "—") }
                        return@async
                    }
                    if (server.protocol == "wireguard") {
                        _pings.update { it + (server.name to "Encrypted") }
                        return@async
                    }
                    // Connect time with a 3000 ms limit; for example 45_300_000 ns elapsed gives
                    // 45 ms, and a timeout or refusal yields null and shows "—".
                    val ms = runCatching {
                        val t = System.nanoTime()
                        Socket().use { it.connect(InetSocketAddress(server.host, server.port), 3000) }
                        (System.nanoTime() - t) / 1_000_000
                    }.getOrNull()
                    _pings.update { it + (server.name to (ms?.let { "$it ms" } ?: "—")) }
                }
            }.awaitAll()
        }
    }

    fun refreshIp() {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the plain-text address returned by a public IP echo endpoint, giving up after
            // 8 s for connect or read and showing "unavailable" on any failure.
            _ip.value = runCatching {
                (URL("https://api64.ipify.org").openConnection() as HttpURLConnection).run {
                    connectTimeout = 8000
                    readTimeout = 8000
                    inputStream.bufferedReader().use { it.readText().trim() }
                }
            }.getOrElse { "unavailable" }
        }
    }

    /** On every connection edge, update the exit-IP badge. */
    private suspend fun watchStatus() {
        // Starting at Disconnected skips the first Disconnected state, because init has already
        // refreshed IP and pings.
        var last = Status.Disconnected
        VpnController.state.collect { st ->
            if (st.status == last) return@collect
            last = st.status
            when (st.status) {
                Status.Connected -> {
                    _ip.value = "checking…"          // kill stale text
                    // Gives the new tunnel a moment to carry traffic before the lookup, so the
                    // reported IP is the exit address. Collection waits during this pause.
                    delay(1200)
                    refreshIp()
                }
                Status.Disconnected -> {
                    _ip.value = "checking…"
                    refreshIp()
                    measurePings()
                }
                else -> Unit                         // transitions: leave the text alone
            }
        }
    }

    /** Bytes for the active tunnel, read from the tun interface counters in
     *  /sys/class/net (rx = download, tx = upload). */
    private fun tunBytes(): Pair<Long, Long>? {
        // listFiles returns null when the directory cannot be read; a missing tun interface or an
        // unparsable counter also gives null, and the caller then falls back.
        val dirs = File("/sys/class/net").listFiles() ?: return null
        val tun = dirs.firstOrNull { it.name.startsWith("tun") } ?: return null
        return runCatching {
            val rx = File(tun, "statistics/rx_bytes").readText().trim().toLong()
            val tx = File(tun, "statistics/tx_bytes").readText().trim().toLong()
            rx to tx
        }.getOrNull()
    }

    /** Fallback when no tun counters are readable: device-wide totals, halved. */
    private fun totalBytes(): Pair<Long, Long> {
        // TrafficStats reports -1 when the counters are unsupported, and that is clamped to 0.
        val rx = TrafficStats.getTotalRxBytes().coerceAtLeast(0)
        val tx = TrafficStats.getTotalTxBytes().coerceAtLeast(0)
        return rx / 2 to tx / 2
    }

    /** Session counters: traffic growth since connect, plus a derived
     *  current up/down speed each second. Resets on disconnect. */
    private suspend fun sampleTraffic() {
        var base: Pair<Long, Long>? = null
        var last: Pair<Long, Long>? = null
        while (true) {
            delay(1000)
            // Any state other than Connected clears both baselines, so the next connection starts
            // counting from zero.
            if (VpnController.state.value.status != Status.Connected) {
                base = null
                last = null
                if (_stats.value != Stats()) _stats.value = Stats()
            } else {
                val cur = withContext(Dispatchers.IO) { tunBytes() ?: totalBytes() }
                // The first connected sample becomes the session base and emits nothing, because
                // it has no previous sample to compare against. Stats appear from the second tick.
                val b = base ?: cur.also { base = it }
                // Speeds are the change over about one second; for example last rx 10_000 and
                // current rx 14_000 give downBps 4000. With base (1000, 500) and current (14000,
                // 2500), sessionBytes is 13000 + 2000 = 15000. The clamps keep counters that move
                // backwards from producing negative values.
                last?.let { l ->
                    _stats.value = Stats(
                        downBps = (cur.first - l.first).coerceAtLeast(0),
                        upBps = (cur.second - l.second).coerceAtLeast(0),
                        sessionBytes = (cur.first - b.first + cur.second - b.second).coerceAtLeast(0),
                    )
                }
                last = cur
            }
        }
    }

    /** Usage per location: while connected, a heartbeat with the session
     *  byte delta; otherwise the fetched totals. */
    private suspend fun refreshUsageLoop() {
        var lastSent = 0L
        while (true) {
            val st = VpnController.state.value
            val server = st.server
            if (st.status == Status.Connected && server != null) {
                // Report the byte delta since last tick as a heartbeat.
                val total = _stats.value.sessionBytes
                // lastSent is the part of sessionBytes already accepted; for example total 15000
                // with lastSent 9000 sends 6000.
                val delta = total - lastSent
                val result = withContext(Dispatchers.IO) {
                    QuotaTracker.heartbeat(getApplication(), server, delta.coerceAtLeast(0))
                }
                if (result != null) {
                    // Only an answered heartbeat moves lastSent forward, so bytes from a failed
                    // send are added to the next delta.
                    lastSent = total
                    result.second?.let { _usage.value = _usage.value + (server.name to it) }
                    // Server cap reached: tear the tunnel down immediately.
                    // A null result (offline) must NOT disconnect.
                    if (!result.first) {
                        // The stop intent goes to the service directly, the same intent stopIntent
                        // builds for the UI.
                        getApplication<Application>().startService(stopIntent())
                    }
                }
            } else {
                // sessionBytes goes back to 0 once sampleTraffic sees a disconnect, so the sent
                // marker is reset to match.
                lastSent = 0
                val m = withContext(Dispatchers.IO) {
                    runCatching { QuotaTracker.fetch() }.getOrNull()
                }
                // A failed fetch keeps the previously shown totals.
                if (m != null) _usage.value = m
            }
            delay(25_000)
        }
    }
}
