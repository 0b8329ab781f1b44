// Stand-in for the sing-box tunnel engine's Android library (io.nekohasekai.libbox), which no
// registry serves: the calls that Engine and NimbusVpnService make, with no packet routing behind them.
package io.nekohasekai.libbox

import org.json.JSONObject

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var logMaxLines = 0
    var debug = false
    var fixAndroidStack = false
    var appVersion = ""
    var appMarketingVersion = ""
    var crashReportSource = ""
    var platformMetadata = ""
}

object Libbox {
    private var options: SetupOptions? = null

    fun setup(options: SetupOptions) {
        require(options.basePath.isNotEmpty() && options.workingPath.isNotEmpty()) { "setup needs base and working paths" }
        JSONObject(options.platformMetadata)
        this.options = options
    }

    fun version() = "1.14.0"

    fun newService(config: String, tunFd: Int): BoxService {
        checkNotNull(options) { "libbox is not set up" }
        return BoxService(config, tunFd)
    }
}

/** An engine instance: start checks the configuration and refuses one that can't run. */
class BoxService(private val config: String, private val tunFd: Int) {
    fun start() {
        require(tunFd >= 0) { "no tun device" }
        val root = JSONObject(config)
        val tun = root.getJSONArray("inbounds").getJSONObject(0)
        require(tun.getString("type") == "tun") { "the first inbound must be tun" }
        val out = root.getJSONArray("outbounds").getJSONObject(0)
        val fields = when (out.getString("type")) {
            "socks", "http" -> listOf("server")
            "wireguard" -> listOf("server", "private_key", "peer_public_key", "local_address")
            else -> throw IllegalArgumentException("unknown outbound type ${out.getString("type")}")
        }
        fields.forEach { require(out.has(it)) { "outbound lacks $it" } }
        require(out.getInt("server_port") in 1..65535) { "bad server_port" }
    }

    /** Nothing to release: the stand-in holds no sockets or threads. */
    fun close() = Unit
}
