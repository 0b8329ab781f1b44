// Replacement for the quota service (https://api.quota-service.example/v1), written from
// QuotaTracker's calls: register, status, heartbeat, wireguard and report. It keeps devices,
// usage and reports in memory. Its limits are settings, so a test can make them small.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object QuotaService {
    private const val GB = 1L shl 30
    private val locations = listOf("USA", "Japan", "Poland", "Thailand")
    private val limited = setOf("Thailand", "Japan", "Poland")
    private const val wireGuardEndpoint = "th.nimbus-vpn.example"

    // Settings: a device's monthly cap, its daily cap in a limited location, and the limited
    // locations' capacity.
    var deviceMonthCap = 35 * GB
    var deviceDayCap = 500L shl 20
    var userLimit = 50
    var byteLimit = 500 * GB
    @Volatile var down = false

    val reports = mutableListOf<JSONObject>()
    private val server: KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    private val devices = mutableMapOf<String, Device>()
    private val locationBytes = mutableMapOf<String, Long>()
    private val active = mutableMapOf<String, MutableSet<Device>>()

    private class Device(val id: String, val address: String) {
        var keys: KeyPair? = null
        var month = ""
        var monthBytes = 0L
        var day = ""
        val dayBytes = mutableMapOf<String, Long>()
    }

    /** Back to the default settings, with no devices, usage or reports. */
    @Synchronized
    fun reset() {
        deviceMonthCap = 35 * GB
        deviceDayCap = 500L shl 20
        userLimit = 50
        byteLimit = 500 * GB
        down = false
        reports.clear()
        devices.clear()
        locationBytes.clear()
        active.clear()
    }

    @Synchronized
    fun handle(exchange: HttpExchange) {
        if (down) return exchange.close()
        val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
        val device = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(devices::get)
        val path = exchange.requestURI.path.removePrefix("/v1")
        val (code, answer) = when {
            path == "/register" -> 200 to register()
            path == "/status" -> 200 to JSONObject().put("locations", JSONObject().apply { locations.forEach { put(it, usage(it)) } })
            device == null -> 401 to JSONObject().put("error", "unknown token")
            path == "/heartbeat" -> 200 to heartbeat(device, request)
            path == "/wireguard" -> 200 to JSONObject().put("config", wireGuard(device))
            path == "/report" -> 201 to JSONObject().put("id", reports.size + 1).also { reports += request.put("device_id", device.id) }
            else -> 404 to JSONObject().put("error", "not found")
        }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun register(): JSONObject {
        val token = UUID.randomUUID().toString()
        val device = Device(UUID.randomUUID().toString(), "10.66.${devices.size / 250}.${devices.size % 250 + 2}/32")
        devices[token] = device
        return JSONObject().put("device_id", device.id).put("token", token)
    }

    private fun month() = LocalDate.now(ZoneOffset.UTC).toString().take(7)

    private fun usage(location: String): JSONObject {
        val bytes = locationBytes["${month()} $location"] ?: 0L
        val users = active[location]?.size ?: 0
        val limits = location in limited
        return JSONObject()
            .put("active_users", users)
            .put("user_limit", if (limits) userLimit else JSONObject.NULL)
            .put("month_bytes", bytes)
            .put("byte_limit", if (limits) byteLimit else JSONObject.NULL)
            .put("available", !limits || (users < userLimit && bytes < byteLimit))
    }

    private fun heartbeat(device: Device, request: JSONObject): JSONObject {
        val location = request.getString("location")
        val delta = request.getLong("bytes_delta").coerceAtLeast(0)
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        if (device.month != month()) device.apply { month = month(); monthBytes = 0 }
        if (device.day != today) device.apply { day = today; dayBytes.clear() }
        device.monthBytes += delta
        device.dayBytes.merge(location, delta, Long::plus)
        val key = "${month()} $location"
        locationBytes.merge(key, delta, Long::plus)
        val here = active.getOrPut(location) { mutableSetOf() }
        val limits = location in limited
        val full = limits && ((device !in here && here.size >= userLimit) || locationBytes.getValue(key) >= byteLimit)
        val allowed = device.monthBytes <= deviceMonthCap && !full &&
            !(limits && device.dayBytes.getValue(location) > deviceDayCap)
        active.values.forEach { it.remove(device) }
        if (allowed) here += device
        return usage(location).put("allowed", allowed)
    }

    private fun wireGuard(device: Device): JSONObject {
        val keys = device.keys ?: KeyPairGenerator.getInstance("X25519").generateKeyPair().also { device.keys = it }
        return JSONObject()
            .put("endpoint", wireGuardEndpoint)
            .put("port", 51820)
            .put("server_public_key", raw(server.public.encoded))
            .put("private_key", raw(keys.private.encoded))
            .put("address", device.address)
            .put("dns", "10.66.0.1")
            .put("mtu", 1380)
    }

    /** A WireGuard key is the last 32 bytes of the JDK's X.509 or PKCS#8 encoding, in base64. */
    private fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
}
