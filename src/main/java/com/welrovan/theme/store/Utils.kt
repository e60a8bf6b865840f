/*
 * Holds the application context for code without one, plus small helpers for empty checks, bitmap
 * decoding, status-bar styling and shape lookup. init must run before anything reads the lateinit
 * appContext; Helper.setupActivity does that and then styles the window.
 */
package com.welrovan.theme.store

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.view.View
import com.extra.iconshape.IconShape

class Utils {
    companion object {
        lateinit var appContext: Context

        @JvmStatic
        fun init(ctx: Context) {
            appContext = ctx.applicationContext ?: ctx
        }

        @JvmStatic
        fun isNotEmpty(list: Collection<*>?): Boolean = list != null && list.isNotEmpty()

        @JvmStatic
        fun hasItems(list: Collection<*>?): Boolean = isNotEmpty(list)

        @JvmStatic
        fun hasEntries(map: Map<*, *>?): Boolean = map != null && map.isNotEmpty()

        @JvmStatic
        fun decodeBitmap(path: String): Bitmap? = try {
            BitmapFactory.decodeFile(path)
        } catch (e: OutOfMemoryError) {
            null
        }

        @JvmStatic
        fun setupWindow(activity: Activity) {
            // The light status bar flag, which gives dark status icons, exists from Android M; OR
            // keeps the flags already set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decor = activity.window.decorView
                decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    object Helper {
        @JvmStatic
        fun setupActivity(activity: Activity) {
            init(activity)
            setupWindow(activity)
        }

        @JvmStatic
        fun logEvent(ctx: Context?, name: String) {
            Log.i("ThemeStoreEvent", name)
        }

        @JvmStatic
        fun isNotEmpty(list: Collection<*>?): Boolean = Utils.isNotEmpty(list)
    }

    object ShapeUtils {
        @JvmStatic
        fun getShape(name: String): IconShape = try {
            // Kotlin's uppercase ignores locale, so any letter case of a constant's name matches.
            // An unknown name makes valueOf throw and yields NONE.
            IconShape.valueOf(name.uppercase())
        } catch (e: IllegalArgumentException) {
            IconShape.NONE
        }
    }
}
