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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Single-activity host. VPN consent and starting/stopping the service are
 * handled in [toggle], using AppViewModel's intentFor and stopIntent.
 */
class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why the screen box and the nav bar box
        // apply status and navigation bar padding.
        enableEdgeToEdge()
        setContent { NimbusRoot(vm) }
    }

    @Composable
    private fun NimbusRoot(model: AppViewModel) {
        // Kept with remember rather than rememberSaveable, so recreating the activity, such as on
        // rotation, returns to home.
        var tab by remember { mutableIntStateOf(0) } // 0 home, 1 locations, otherwise settings
        // These flows are collected only while the activity is at least started.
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
            Box(Modifier.weight(1f).statusBarsPadding()) {
                when (tab) {
                    0 -> HomeScreen(
                        vpn = vpn,
                        selected = selected,
                        ping = pings[selected.name] ?: "",
                        ip = ip,
                        stats = stats,
                        usage = usage[selected.name],
                        onToggle = { toggle(startAfterConsent, model, vpn, selected) },
                        onChange = { model.measurePings(); tab = 1 },
                    )
                    1 -> LocationsScreen(
                        selected = selected,
                        pings = pings,
                        usage = usage,
                        vpnLocked = vpn.status != Status.Disconnected,
                        onRefresh = model::measurePings,
                        onPick = { srv ->
                            // switching location while connected: stop the tunnel first
                            if (vpn.status != Status.Disconnected) startService(model.stopIntent())
                            model.select(srv)
                            tab = 0
                        },
                    )
                    else -> SettingsScreen(
                        reportStatus = reportStatus,
                        onSendReport = model::sendReport,
                    )
                }
            }
            Box(Modifier.navigationBarsPadding().background(Pal.bg2)) {
                // Every visit to the locations tab starts a fresh ping measurement, as does
                // onChange from home.
                NavBar(tab = tab, onTab = { t ->
                    if (t == 1) model.measurePings()
                    tab = t
                })
            }
        }
    }

    private fun toggle(
        start: ManagedActivityResultLauncher<Intent, ActivityResult>,
        model: AppViewModel,
        vpn: VpnUi,
        selected: Server,
    ) {
        // Any status other than Disconnected, including one still in progress, sends the stop
        // intent, so a second tap cancels a pending connection.
        when (vpn.status) {
            Status.Disconnected -> {
                // Runs before every connect attempt, including one that then waits on the consent
                // dialog.
                VpnController.clearError()
                // prepare returns null when this app already holds VPN consent, so the service
                // starts at once; otherwise the returned intent shows the system dialog, and
                // startAfterConsent starts the service only on RESULT_OK.
                val consent = VpnService.prepare(this)
                if (consent != null) start.launch(consent)
                else startService(model.intentFor(selected))
            }
            else -> startService(model.stopIntent())
        }
    }
}
