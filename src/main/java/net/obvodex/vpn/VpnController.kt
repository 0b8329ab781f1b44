package net.obvodex.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

enum class Status { Disconnected, Connecting, Connected }

/** since is when the tunnel came up, in epoch ms; error is why the last attempt failed. */
data class VpnUi(
    val status: Status = Status.Disconnected,
    val server: Server? = null,
    val since: Long = 0L,
    val error: String? = null,
)

/** The tunnel's state: NimbusVpnService drives it, the UI reads it. */
object VpnController {
    private val _state = MutableStateFlow(VpnUi())
    val state: StateFlow<VpnUi> = _state.asStateFlow()

    fun connecting(server: Server) { _state.value = VpnUi(Status.Connecting, server) }

    fun connected(server: Server, since: Long) { _state.value = VpnUi(Status.Connected, server, since) }

    fun disconnected(error: String? = null) { _state.value = VpnUi(error = error) }

    fun clearError() = _state.update { it.copy(error = null) }
}
