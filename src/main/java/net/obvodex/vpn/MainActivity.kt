/*
 * Builds the app's only screen in Compose: a three-tab layout (home, locations, settings) fed by
 * the view model's state flows, plus number-formatting helpers. NimbusRoot collects each flow and
 * passes plain values and callbacks down, so the screens keep only local UI state such as the
 * search query, report fields and a ticking clock. Starting the VPN goes through toggle, which
 * asks for system VPN consent when needed and sends the start intent either directly or from the
 * consent launcher's result. Disconnecting, and picking a location while not disconnected, both
 * send the view model's stop intent through startService.
 */
package net.obvodex.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Single-activity host. VPN consent and starting/stopping the service are
 * handled in [toggle], using AppViewModel's intentFor and stopIntent.
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate keeps the same AppViewModel across configuration changes, so flow
     * state survives rotation even though the tab index does not.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why the layout below adds
        // statusBarsPadding and navigationBarsPadding itself.
        enableEdgeToEdge()
        setContent { NimbusRoot(vm) }
    }

    @Composable
    private fun NimbusRoot(model: AppViewModel) {
        // Held with remember rather than rememberSaveable, so the tab falls back to home whenever
        // the activity is recreated.
        var tab by remember { mutableIntStateOf(0) } // 0 home, 1 locations, otherwise settings
        // collectAsStateWithLifecycle pauses collection while the activity is below STARTED and
        // resumes it with the latest value.
        val vpn by model.vpn.collectAsStateWithLifecycle()
        val selected by model.selected.collectAsStateWithLifecycle()
        val pings by model.pings.collectAsStateWithLifecycle()
        val ip by model.ip.collectAsStateWithLifecycle()
        val stats by model.stats.collectAsStateWithLifecycle()
        val usage by model.usage.collectAsStateWithLifecycle()
        val reportStatus by model.reportStatus.collectAsStateWithLifecycle()

        // System VPN consent dialog -> then start the service for the selected server
        val startAfterConsent = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { res ->
            if (res.resultCode == RESULT_OK) startService(model.intentFor(selected))
        }

        Column(Modifier.fillMaxSize().background(Pal.bg)) {
            // weight(1f) gives the tab content all height left after the nav bar, keeping the bar
            // pinned to the bottom.
            Box(Modifier.weight(1f).statusBarsPadding()) {
                when (tab) {
                    // Latency falls back to an empty string when no ping result exists for the
                    // selected name, and usage may be null; HomeScreen handles both.
                    0 -> HomeScreen(
                        ui = vpn,
                        server = selected,
                        latency = pings[selected.name] ?: "",
                        ip = ip,
                        stats = stats,
                        usage = usage[selected.name],
                        onPowerClick = { toggle(startAfterConsent, model, vpn, selected) },
                        onServerClick = { model.measurePings(); tab = 1 },
                    )
                    // Counts Connecting as connected too, so selecting a location mid-connect
                    // still stops the service first.
                    1 -> LocationsScreen(
                        server = selected,
                        pings = pings,
                        usages = usage,
                        connected = vpn.status != Status.Disconnected,
                        onRecheck = model::measurePings,
                        onSelect = { srv ->
                            // switching location while connected: stop the tunnel first
                            if (vpn.status != Status.Disconnected) startService(model.stopIntent())
                            model.select(srv)
                            tab = 0
                        },
                    )
                    else -> SettingsScreen(
                        result = reportStatus,
                        onSend = model::sendReport,
                    )
                }
            }
            // The nav bar background is applied after navigationBarsPadding, so the color covers
            // only the bar, not the system inset.
            Box(Modifier.navigationBarsPadding().background(Pal.bg2)) {
                // Every visit to the locations tab starts a fresh ping measurement, as does
                // onServerClick from home.
                NavBar(selected = tab, onSelect = { t ->
                    if (t == 1) model.measurePings()
                    tab = t
                })
            }
        }
    }

    /**
     * Decides from the current status alone: only Disconnected starts a connection, and every
     * other status, including Connecting, sends the stop intent.
     */
    private fun toggle(
        start: ManagedActivityResultLauncher<Intent, ActivityResult>,
        model: AppViewModel,
        vpn: VpnUi,
        selected: Server,
    ) {
        when (vpn.status) {
            Status.Disconnected -> {
                // Clears any earlier error before trying again, so a stale message does not linger
                // over the new attempt.
                VpnController.clearError()
                // VpnService.prepare returns null when this app already holds VPN consent;
                // otherwise it returns the system dialog intent, and the service is started from
                // the launcher callback only if the user accepts.
                val consent = VpnService.prepare(this)
                if (consent != null) start.launch(consent)
                else startService(model.intentFor(selected))
            }
            else -> startService(model.stopIntent())
        }
    }
}

/**
 * Renders the connection status, a session clock, the power button, the current server and traffic
 * statistics. The clock ticks only while connected. Server details come from the service's
 * reported server during a session and from the selection otherwise.
 */
@Composable
fun HomeScreen(ui: VpnUi, server: Server, latency: String, ip: String, stats: Stats, usage: LocationUsage?, onPowerClick: () -> Unit, onServerClick: () -> Unit) {
    val connected = ui.status == Status.Connected
    val connecting = ui.status == Status.Connecting
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on connected, so the ticking coroutine is cancelled when the connection drops and
    // restarted when it comes back; while disconnected, now stops updating.
    LaunchedEffect(connected) { while (connected) { now = System.currentTimeMillis(); delay(1000) } }
    // Example: if since was 3,725,000 ms before now, elapsed is 3725 s and the clock reads
    // 01:02:05; coerceAtLeast(0) keeps a since later than now from giving a negative time.
    val elapsed = if (connected) ((now - ui.since) / 1000).coerceAtLeast(0) else 0L
    // Hours are not wrapped, so sessions past 99 hours just grow the first field.
    val clock = String.format(Locale.US, "%02d:%02d:%02d", elapsed / 3600, (elapsed / 60) % 60, elapsed % 60)
    // While Connecting or Connected, the server the service reports wins over the selection; if it
    // reports none, or the status is Disconnected, the selection is used.
    val shown = ui.server?.takeIf { ui.status != Status.Disconnected } ?: server

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo()
            Box(Modifier.weight(1f))
            Box(Modifier.clip(RoundedCornerShape(20.dp)).padding(8.dp), contentAlignment = Alignment.Center) {
                Ic("more", Pal.t2)
            }
        }
        Gap(8)
        T(
            when (ui.status) { Status.Connected -> "PROTECTED"; Status.Connecting -> "CONNECTING…"; else -> "NOT PROTECTED" },
            12, FontWeight.SemiBold, if (connected) Pal.orange else Pal.t3, 1.2f
        )
        Gap(4)
        T(clock, 44, FontWeight.Bold)
        Gap(4)
        T(
            when {
                connected -> "Connected to ${shown.name} · ${shown.city}"
                connecting -> "Connecting to ${shown.name}…"
                else -> "Ready for ${server.name} · ${server.city}"
            }, 14, color = Pal.t3
        )
        // The error line shows whenever one is set, whatever the status.
        ui.error?.let { Gap(8); T(it, 13, color = Pal.orange2) }
        Gap(6)
        PowerButton(150.dp, connected, connecting, onPowerClick)
        Gap(6)
        // Latency and usage are looked up by the selected server's name, even if shown is the
        // service's server.
        ServerRow(shown, latency, true, onServerClick, usage)
        Gap(14)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Example: 2,500,000 gives "2.5" and "MB/s"; rate is called twice per card, once for
            // each half of the pair.
            StatCard("down", "Download",rate(stats.downBps).first, rate(stats.downBps).second, Modifier.weight(1f))
            StatCard("up", "Upload",rate(stats.upBps).first, rate(stats.upBps).second, Modifier.weight(1f))
        }
        Gap(10)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // A ping string like "42 ms" becomes "42"; an empty or missing result shows a dash.
            StatCard("clock", "Latency", if (connected) latency.removeSuffix(" ms").ifEmpty { "—" } else "—", "ms", Modifier.weight(1f))
            // Only the value "socks" is labeled SOCKS5; any other protocol string is shown as
            // HTTP, and TUN is shown while not connected.
            StatCard("shield", "Protocol", if (connected) (if (shown.protocol == "socks") "SOCKS5" else "HTTP") else "TUN", "", Modifier.weight(1f))
        }
        Gap(14)
        T("Your IP: $ip", 12, color = Pal.t3)
        Gap(2)
        // Session bytes are shown only while connected; otherwise this reads 0 B.
        T("Session data used: ${bytes(if (connected) stats.sessionBytes else 0)}", 12, color = Pal.t3)
        Gap(16)
    }
}

/**
 * Lists every server matching the search text, case-insensitively, in either name or city. An
 * empty query matches all servers, because contains("") is always true. Rows are keyed by name for
 * pings, usage and the selected mark.
 */
@Composable
fun LocationsScreen(server: Server, pings: Map<String, String>, usages: Map<String, LocationUsage?>, connected: Boolean, onRecheck: () -> Unit, onSelect: (Server) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Recomputed on each recomposition, so typing filters immediately with no extra state.
    val filtered = Servers.all.filter { it.name.contains(query, true) || it.city.contains(query, true) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.padding(top = 14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("Locations", 28, FontWeight.Bold)
            Box(Modifier.weight(1f))
            T("↻ Recheck", 13, FontWeight.SemiBold, Pal.orange, modifier = Modifier.clickable { onRecheck() })
        }
        T(if (connected) "Tap a location to switch" else "Choose a server to route your traffic", 13, color = Pal.t3)
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Pal.card).border(1.dp, Pal.border, RoundedCornerShape(28.dp)).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Ic("search", Pal.t3, 20.dp)
            Box(Modifier.weight(1f)) {
                // The hint is drawn in the same Box underneath the text field and disappears as
                // soon as the query has any character.
                if (query.isEmpty()) T("Search country or city", 15, color = Pal.t3)
                BasicTextField(query, { query = it }, Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Pal.t1, fontSize = 15.sp), cursorBrush = SolidColor(Pal.orange), singleLine = true)
            }
        }
        T("ALL LOCATIONS", 11, FontWeight.SemiBold, Pal.t3, 1.2f)
        filtered.forEach { s -> ServerRow(s, pings[s.name] ?: "", s.name == server.name, { onSelect(s) }, usages[s.name]) }
        Gap(8)
    }
}

/**
 * Shows fixed info cards and a report form. Category and message live only in this composable and
 * are passed to onSend on tap. The message is not cleared after sending, and result is whatever
 * status text the caller supplies.
 */
@Composable
fun SettingsScreen(result: String?, onSend: (String, String) -> Unit) {
    var category by remember { mutableStateOf("feedback") }
    var message by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.padding(top = 14.dp)) { T("Settings", 28, FontWeight.Bold) }
        // Each pair is title to description and is destructured in the forEach below.
        listOf("Fair use" to "Each Skyway device has 35 GB per calendar month. Thailand, Japan, and Poland are limited to 500 MB per day per device and may be unavailable once their location reaches capacity.",
            "DNS protection" to "DNS lookups route through the selected Skyway location.",
            "Protection scope" to "Device-wide: every app is routed through the selected location.",
            "Engine" to "sing-box 1.14 (loaded when you connect)").forEach { (t, d) ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.card).border(1.dp, Pal.border, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T(t, 15, FontWeight.SemiBold); T(d, 12, color = Pal.t3)
            }
        }
        T("Feedback & report", 17, FontWeight.Bold)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.card).border(1.dp, Pal.border, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping cycles feedback -> bug -> connection -> abuse -> feedback
            T("Category: ${category.uppercase()} · tap to change", 12, color = Pal.orange,
                modifier = Modifier.clickable { category = when (category) { "feedback" -> "bug"; "bug" -> "connection"; "connection" -> "abuse"; else -> "feedback" } })
            // singleLine is not set, so the message field accepts newlines and grows with its
            // content.
            BasicTextField(message, { message = it }, Modifier.fillMaxWidth().background(Pal.bg).padding(12.dp), textStyle = TextStyle(color = Pal.t1, fontSize = 14.sp), cursorBrush = SolidColor(Pal.orange))
            T("Send report", 14, FontWeight.SemiBold, Pal.orange, modifier = Modifier.clickable { onSend(category, message) })
            result?.let { T(it, 12, color = Pal.t3) }
        }
    }
}

/**
 * Thresholds are decimal (1,000 and 1,000,000), not 1024-based, and the unit labels are bytes.
 * Example: 1,499 gives "1" KB/s, and 999 gives "999" B/s.
 */
private fun rate(bps: Long): Pair<String, String> = when {
    bps >= 1_000_000 -> "%.1f".format(Locale.US, bps / 1e6) to "MB/s"
    bps >= 1_000 -> "%.0f".format(Locale.US, bps / 1e3) to "KB/s"
    else -> "$bps" to "B/s"
}
/**
 * Decimal thresholds again. Example: 1,234,567 gives "1.2 MB" and 2,500,000,000 gives "2.50 GB";
 * values under 1,000, including negatives, print raw with "B".
 */
private fun bytes(b: Long): String = when {
    b >= 1_000_000_000 -> "%.2f GB".format(Locale.US, b / 1e9)
    b >= 1_000_000 -> "%.1f MB".format(Locale.US, b / 1e6)
    b >= 1_000 -> "%.1f KB".format(Locale.US, b / 1e3)
    else -> "$b B"
}
