// Replacement for the IP echo service (https://api64.ipify.org): answers the caller's address as
// plain text. Outside.start serves it; down makes it refuse, as an unreachable service does.
package stubs

import com.sun.net.httpserver.HttpExchange

object IpEcho {
    @Volatile var down = false

    fun handle(exchange: HttpExchange) {
        if (down) return exchange.close()
        val body = exchange.remoteAddress.address.hostAddress.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
