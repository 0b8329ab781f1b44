package net.obvodex.vpn

/** A device's WireGuard peer, as the quota service hands it out; address is the tunnel's own. */
data class WireGuardConfig(
    val endpoint: String,
    val port: Int,
    val serverPublicKey: String,
    val privateKey: String,
    val address: String,
    val dns: String,
    val mtu: Int,
)
