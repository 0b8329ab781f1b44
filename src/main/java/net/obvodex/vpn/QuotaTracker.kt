/*
 * Talks to a remote quota service over HTTP. fetch reads per-location usage without credentials,
 * while heartbeat, wireGuard and report first obtain a device registration and send its token as a
 * bearer header. registration reads the id and token from shared preferences and, only when either
 * is missing or blank, posts a device label to the register endpoint and stores the returned pair.
 * Usage objects in responses are parsed by one shared extension. fetch lets network and JSON
 * errors reach the caller, whereas the other three calls catch failures during the exchange and
 * return null or false.
 */
package net.obvodex.vpn

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object QuotaTracker {
    private const val baseUrl = "https://api.quota-service.example/v1"

    /**
     * The result is keyed by each name in the response's locations object, with every value parsed
     * by toUsage. A missing locations key or a malformed entry throws instead of being skipped.
     */
    fun fetch(): Map<String, LocationUsage> {
        val connection = (URL("$baseUrl/status").openConnection() as HttpURLConnection).apply {
            connectTimeout = 3_500
            readTimeout = 3_500
            requestMethod = "GET"
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val locations = JSONObject(body).getJSONObject("locations")
        return buildMap {
            locations.keys().forEach { key ->
                val item = locations.getJSONObject(key)
                put(key, item.toUsage())
            }
        }
    }

    /**
     * Returns null when no registration can be obtained or the exchange fails. Otherwise it pairs
     * the allowed flag, which counts as true when absent, with usage parsed from the same
     * top-level response object.
     */
    fun heartbeat(context: Context, server: Server, byteDelta: Long): Pair<Boolean, LocationUsage>? {
        val registration = registration(context) ?: return null
        // The delta is clamped to 0..100 MiB, so a negative delta is sent as 0 and a 200 MiB delta
        // as 104857600.
        val bytes = JSONObject()
            .put("location", server.name)
            .put("bytes_delta", byteDelta.coerceIn(0, 100L * 1024L * 1024L))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = (URL("$baseUrl/heartbeat").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_500
            readTimeout = 4_500
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${registration.token}")
            // Fixed-length streaming means exactly bytes.size bytes must be written, which the
            // single write below does.
            setFixedLengthStreamingMode(bytes.size)
        }
        return runCatching {
            connection.outputStream.use { it.write(bytes) }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            json.optBoolean("allowed", true) to json.toUsage()
        }.getOrNull()
    }

    /**
     * Returns null on a missing registration or any failure, including a missing required config
     * key. Only dns and mtu fall back to defaults when absent.
     */
    fun wireGuard(context: Context): WireGuardConfig? {
        val registration = registration(context) ?: return null
        return runCatching {
            val connection = (URL("$baseUrl/wireguard").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${registration.token}")
            }
            // The request carries an empty JSON object, so the only input the server gets is the
            // bearer token.
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).getJSONObject("config").let { config ->
                WireGuardConfig(
                    endpoint = config.getString("endpoint"),
                    port = config.getInt("port"),
                    serverPublicKey = config.getString("server_public_key"),
                    privateKey = config.getString("private_key"),
                    address = config.getString("address"),
                    dns = config.optString("dns", "1.1.1.1"),
                    mtu = config.optInt("mtu", 1380),
                )
            }
        }.getOrNull()
    }

    /**
     * Returns true only when the server answers 201 Created. Any other status, an exception or a
     * missing registration gives false. The response body is never read.
     */
    fun report(context: Context, category: String, message: String, location: String): Boolean {
        val registration = registration(context) ?: return false
        val body = JSONObject()
            .put("category", category)
            .put("message", message)
            .put("location", location)
            .put("app_version", "2.2")
            .toString()
            .toByteArray(Charsets.UTF_8)
        return runCatching {
            val connection = (URL("$baseUrl/report").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${registration.token}")
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            connection.responseCode == HttpURLConnection.HTTP_CREATED
        }.getOrDefault(false)
    }

    /**
     * This first read runs without the lock so that an already registered device never waits on
     * it.
     */
    private fun registration(context: Context): DeviceRegistration? {
        val prefs = context.getSharedPreferences("nimbus", Context.MODE_PRIVATE)
        prefs.getString("registered_device_id", null)?.let { id ->
            prefs.getString("registered_device_token", null)?.let { token ->
                if (id.isNotBlank() && token.isNotBlank()) return DeviceRegistration(id, token)
            }
        }
        // Re-check under the lock so only one caller registers the device.
        synchronized(this) {
            val existingId = prefs.getString("registered_device_id", null)
            val existingToken = prefs.getString("registered_device_token", null)
            if (!existingId.isNullOrBlank() && !existingToken.isNullOrBlank()) {
                return DeviceRegistration(existingId, existingToken)
            }
            // Only the first 50 characters of the model name go into the label.
            val label = "Android ${Build.MODEL.take(50)}"
            val body = JSONObject().put("label", label).toString().toByteArray(Charsets.UTF_8)
            return runCatching {
                val connection = (URL("$baseUrl/register").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6_000
                    readTimeout = 6_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setFixedLengthStreamingMode(body.size)
                }
                connection.outputStream.use { it.write(body) }
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // The pair is stored only after both keys parse. A failed request stores nothing
                // and returns null, so the next call tries to register again. apply writes to disk
                // in the background, but later reads in this process see the new values at once.
                DeviceRegistration(json.getString("device_id"), json.getString("token")).also { device ->
                    prefs.edit()
                        .putString("registered_device_id", device.id)
                        .putString("registered_device_token", device.token)
                        .apply()
                }
            }.getOrNull()
        }
    }

    /**
     * Missing counters become 0 through optInt. A limit becomes null when its key is absent or
     * JSON null, and available counts as true unless the response says otherwise.
     */
    private fun JSONObject.toUsage() = LocationUsage(
        activeUsers = optInt("active_users"),
        userLimit = if (isNull("user_limit")) null else optInt("user_limit"),
        monthBytes = optLong("month_bytes"),
        byteLimit = if (isNull("byte_limit")) null else optLong("byte_limit"),
        available = optBoolean("available", true),
    )

    private data class DeviceRegistration(val id: String, val token: String)
}
