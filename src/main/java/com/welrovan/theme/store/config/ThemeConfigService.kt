/*
 * Loads remote JSON configs off the main thread and publishes them on it. fetchConfig runs both
 * the request and the parse step on a new thread, and turns a non-200 status or any exception into
 * null. ThemeConfigService keeps the raw theme config text. A failed fetch leaves the previous
 * config in place and runs no listener.
 */
package com.welrovan.theme.store.config

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Fetches [url] on a background thread and hands the body (null on failure) to [onMain] on the main thread. */
internal fun fetchConfig(url: String, parse: (String) -> Any?, onMain: (Any?) -> Unit) {
    thread(name = "config-fetch") {
        val result = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            try {
                // parse runs on the background thread, so callers can do heavy work in it. A
                // non-200 response never reaches parse.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) parse(conn.inputStream.bufferedReader().use { it.readText() }) else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("ConfigService", "fetch $url failed", e)
            null
        }
        Handler(Looper.getMainLooper()).post { onMain(result) }
    }
}

object ThemeConfigService {
    @Volatile
    private var themeConfig: String? = null

    /** Called on the main thread each time a theme config has arrived. */
    @JvmField
    val listeners = CopyOnWriteArrayList<Runnable>()

    @JvmStatic
    fun getThemeConfig(): String? = themeConfig

    @JvmStatic
    fun requestConfig(ctx: Context) {
        Utils.init(ctx)
        fetchConfig(ThemeStoreHelper.resolveUrl("theme_config.json"), { it }) { result ->
            if (result != null) {
                // Stored before the listeners run, so each listener sees the new text through
                // getThemeConfig.
                themeConfig = result as String
                listeners.forEach { it.run() }
            }
        }
    }
}
