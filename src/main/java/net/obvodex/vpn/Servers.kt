package net.obvodex.vpn

/**
 * A location. protocol is "socks", "http" or "wireguard"; host and port are the proxy's, or for
 * WireGuard only what the row shows, as the tunnel's endpoint comes from QuotaTracker.wireGuard.
 */
data class Server(
    val name: String,
    val city: String,
    val code: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val knownOffline: Boolean = false,
)

object Servers {
    val all = listOf(
        Server("USA", "New York", "US", "us.nimbus-vpn.example", 1080, "socks"),
        Server("Japan", "Tokyo", "JP", "jp.nimbus-vpn.example", 8080, "http"),
        Server("Poland", "Warsaw", "PL", "pl.nimbus-vpn.example", 1080, "socks"),
        Server("Thailand", "Bangkok", "TH", "th.nimbus-vpn.example", 51820, "wireguard"),
    )

    fun byName(name: String?): Server? = all.firstOrNull { it.name == name }
}
