/*
 * Turns start intents into tasks on one worker thread, which builds a sing-box configuration as
 * JSON, opens the Android VPN interface and hands its file descriptor to a libbox service. The tun
 * descriptor and the box service are the only state, and only tasks on the worker read or replace
 * them. VpnController hears Connecting on the calling thread before a task is queued, then
 * Connected or Disconnected from the worker. An error in any step of connect, including a missing
 * WireGuard configuration, closes what was opened and reports the error's message.
 */
package net.obvodex.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the tunnel: an intent with the "server" extra connects to that server, the STOP action
 * tears it down. Work runs on one thread, so a stop waits for a connect still in progress.
 */
class NimbusVpnService : VpnService() {
    /**
     * A single thread keeps connect and close from overlapping, so tun and box never need a lock.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var tun: ParcelFileDescriptor? = null
    private var box: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "net.obvodex.vpn.STOP") {
            worker.execute { close(); VpnController.disconnected(); stopSelf() }
            return START_NOT_STICKY
        }
        // Server names are never null, so a missing extra or a null intent, as on a sticky
        // restart, gives null and starts nothing.
        val server = Servers.byName(intent?.getStringExtra("server")) ?: return START_NOT_STICKY
        VpnController.connecting(server)
        worker.execute {
            try {
                connect(server)
            } catch (e: Throwable) {
                close()
                VpnController.disconnected(e.message ?: e.javaClass.simpleName)
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun connect(server: Server) {
        // A second connect first drops the previous session's box and descriptor.
        close()
        Engine.ensure(this)
        // Only WireGuard needs the quota service's peer; for it the endpoint and port replace host
        // and port in the outbound.
        val wg = if (server.protocol != "wireguard") null
            else QuotaTracker.wireGuard(this) ?: error("No WireGuard configuration for ${server.name}")
        val outbound = JSONObject().put("type", server.protocol).put("tag", "proxy")
        if (wg == null) outbound.put("server", server.host).put("server_port", server.port)
        else outbound.put("server", wg.endpoint).put("server_port", wg.port)
            .put("private_key", wg.privateKey).put("peer_public_key", wg.serverPublicKey)
            .put("local_address", JSONArray().put(wg.address)).put("mtu", wg.mtu)
        val config = JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in")))
            .put("outbounds", JSONArray().put(outbound))
        val fd = Builder().setSession("Nimbus · ${server.name}")
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(wg?.dns ?: "172.19.0.2")
            .setMtu(wg?.mtu ?: 1500)
            .establish() ?: error("Could not open the VPN interface")
        tun = fd
        box = Libbox.newService(config.toString(), fd.fd).also { it.start() }
        VpnController.connected(server, System.currentTimeMillis())
    }

    private fun close() {
        // The box is closed before the descriptor it reads from.
        box?.close()
        box = null
        tun?.close()
        tun = null
    }

    override fun onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        worker.shutdown()
        super.onDestroy()
    }
}
