// Starts the replacements for the app's outside services on this machine, as runs and tests need
// them: the quota service, the IP echo service and the location servers' listeners. stubs/hosts
// maps their host names here; a self-signed certificate made with the JDK's keytool serves HTTPS,
// and the JVM is told to trust it.
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import net.obvodex.vpn.Servers

object Outside {
    private var started = false

    /** Starts what is not running yet: the HTTPS services once, and each location's listener. */
    @Synchronized
    fun start() {
        if (!started) {
            val store = File("target/stubs-tls.p12")
            if (!store.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-alias", "stubs", "-dname", "CN=stubs",
                    "-ext", "SAN=dns:api.quota-service.example,dns:api64.ipify.org", "-validity", "3650",
                    "-storepass", "stubs-pass", "-keystore", store.path).inheritIO().start().waitFor()
            }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stubs-pass".toCharArray()) } }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stubs", keys.getCertificate("stubs")) }
            val tls = SSLContext.getInstance("TLS")
            tls.init(
                KeyManagerFactory.getInstance("PKIX").apply { init(keys, "stubs-pass".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null,
            )
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
            serve(tls, "api.quota-service.example", QuotaService::handle)
            serve(tls, "api64.ipify.org", IpEcho::handle)
            started = true
        }
        Servers.all.filter { it.protocol != "wireguard" }.forEach(LocationServers::start)
    }

    private fun serve(tls: SSLContext, host: String, handler: HttpHandler) =
        HttpsServer.create(InetSocketAddress(host, 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/", handler)
            start()
        }
}
