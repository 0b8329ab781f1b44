/*
 * Initializes the libbox core once per process with the app's storage directories and device
 * metadata, then reports its version; version calls ensure first, so the first version call also
 * performs setup.
 */
package net.obvodex.vpn

import android.content.Context
import android.os.Build
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import org.json.JSONException
import org.json.JSONObject

object Engine {
    /**
     * Set only after Libbox.setup returns, so a failed setup is retried on the next ensure call.
     */
    private var ready = false

    /**
     * Synchronized so concurrent callers cannot run setup twice.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun ensure(context: Context) {
        if (ready) return
        val ctx = context.applicationContext
        val base = ctx.filesDir
        base.mkdirs()
        // Throws when external storage is missing, before setup runs, leaving ready false.
        val work = ctx.getExternalFilesDir(null) ?: throw IllegalStateException("External app storage is unavailable")
        work.mkdirs()
        val temp = ctx.cacheDir
        temp.mkdirs()

        Libbox.setup(
            SetupOptions().also {
                it.basePath = base.path
                it.workingPath = work.path
                it.tempPath = temp.path
                it.logMaxLines = 1_000
                it.debug = false
                it.fixAndroidStack = true
                it.appVersion = "6"
                it.appMarketingVersion = "1.5"
                it.crashReportSource = "Nimbus"
                it.platformMetadata = JSONObject().apply {
                    put("os", "Android ${Build.VERSION.RELEASE}")
                    put("sdk", Build.VERSION.SDK_INT)
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                }.toString()
            },
        )
        ready = true
    }

    /**
     * Never throws: any failure, including a setup error, becomes a message with the exception's
     * simple class name.
     */
    fun version(context: Context): String = try {
        ensure(context)
        Libbox.version()
    } catch (e: Throwable) {
        "failed to load (${e.javaClass.simpleName}: ${e.message})"
    }
}
