// Replacement for the location servers: a TCP listener on a server's host and port that takes
// connections, so that the app's ping measures a real connect. A server whose listener is not
// started refuses, and the app shows it offline.
package stubs

import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.obvodex.vpn.Server

object LocationServers {
    private val listeners = mutableMapOf<String, ServerSocket>()

    @Synchronized
    fun start(server: Server) {
        if (server.name in listeners) return
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(server.host, server.port))
        listeners[server.name] = socket
        thread(isDaemon = true) { runCatching { while (true) socket.accept().close() } }
    }

    @Synchronized
    fun stop(server: Server) {
        listeners.remove(server.name)?.close()
    }
}
