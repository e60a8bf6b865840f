/*
 * Keeps process-wide wallpaper state and stores each wallpaper's favourite flag as a boolean in a
 * private preferences file keyed by title, so beans that share a title share one flag. A null
 * context reads as not favourite and writes nothing.
 */
package com.welrovan.theme.store.util

import android.content.Context
import com.welrovan.theme.store.beans.WallpaperBean

object WallpaperBeanCache {
    private const val PREFS = "wallpaper_favorites"

    @JvmField
    var wallpaperPath = ""

    @JvmField
    val beans = ArrayList<WallpaperBean>()

    @JvmStatic
    fun isFavorite(ctx: Context?, title: String): Boolean =
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(title, false) ?: false

    @JvmStatic
    fun addFavorite(ctx: Context?, bean: WallpaperBean) {
        saveFavorite(ctx, bean.title, true)
    }

    @JvmStatic
    fun removeFavorite(ctx: Context?, bean: WallpaperBean) {
        saveFavorite(ctx, bean.title, false)
    }

    @JvmStatic
    fun saveFavorite(ctx: Context?, title: String, favorite: Boolean) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so isFavorite sees the change immediately.
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(title, favorite)?.apply()
    }
}
