/*
 * Hands out one shared Picasso instance and downloads a URL into a temp file in the app's cache
 * folder on its own thread. onStart runs on the caller's thread. The worker thread then calls
 * onProgress with whole percentages, and finally either onDownloadFinish with the decoded bitmap
 * and the path, or onFail with a message. None of the worker-thread callbacks are moved to the
 * main thread.
 */
package com.welrovan.theme.store.progress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.squareup.picasso.Picasso
import com.welrovan.theme.store.Utils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object ImageLoader {
    @JvmField
    var picasso: Picasso? = null

    @JvmStatic
    @Synchronized
    fun getPicasso(ctx: Context?): Picasso =
        picasso ?: Picasso.Builder((ctx ?: Utils.appContext).applicationContext).build().also { picasso = it }

    @JvmStatic
    fun with(ctx: Context?): Picasso = getPicasso(ctx)

    @JvmStatic
    fun download(ctx: Context, url: String, callback: Callback) {
        val cacheDir = ctx.applicationContext.cacheDir
        callback.onStart()
        thread(name = "ImageLoader-download") {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    callback.onFail("HTTP ${conn.responseCode}: $url")
                    return@thread
                }
                val total = conn.contentLengthLong
                val file = File.createTempFile("download", ".tmp", cacheDir)
                var last = -1
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // Without a Content-Length (total -1) progress stays at 0 until the
                            // final 100. With one, 8192 of 32768 bytes gives 25.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            // Reports only when the percentage changes, so there are at most 101
                            // calls, from 0 to 100.
                            if (percent != last) {
                                last = percent
                                callback.onProgress(percent)
                            }
                        }
                    }
                }
                // Ensures a final 100 is always reported, even when the length was unknown.
                if (last != 100) callback.onProgress(100)
                // decodeFile returns null when the file is not a decodable image. The path is
                // passed either way.
                callback.onDownloadFinish(BitmapFactory.decodeFile(file.path), file.path)
            } catch (e: Exception) {
                callback.onFail(e.toString())
            } finally {
                conn?.disconnect()
            }
        }
    }

    interface Callback {
        fun onStart()
        fun onProgress(progress: Int)
        fun onDownloadFinish(bitmap: Bitmap?, path: String?)
        fun onFail(path: String?)
    }
}
