/*
 * Fetches the wallpaper config and, on the fetch thread, turns it into WallpaperBean objects with
 * their favourite flags already looked up. On the main thread it then swaps them into
 * WallpaperBeanCache.beans. A failed fetch leaves the cache unchanged and runs no listener.
 */
package com.welrovan.theme.store.config

import android.content.Context
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.Utils
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.util.WallpaperBeanCache
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object WpaperConfigService {
    /** Called on the main thread each time the wallpaper config has arrived in WallpaperBeanCache.beans. */
    @JvmField
    val listeners = CopyOnWriteArrayList<Runnable>()

    @JvmStatic
    fun requestConfig(ctx: Context) {
        Utils.init(ctx)
        // Read here once and captured by the parse lambda, which runs on the fetch thread.
        val appContext = Utils.appContext
        fetchConfig(ThemeStoreHelper.resolveUrl("wallpaper_config.json"), { json ->
            parseWallpapers(json).onEach { it.isFavorite = WallpaperBeanCache.isFavorite(appContext, it.title) }
        }) { result ->
            if (result != null) {
                @Suppress("UNCHECKED_CAST")
                val parsed = result as List<WallpaperBean>
                // The cache list is emptied and refilled on the main thread, so afterwards it
                // holds exactly the newly parsed beans.
                WallpaperBeanCache.beans.clear()
                WallpaperBeanCache.beans.addAll(parsed)
                listeners.forEach { it.run() }
            }
        }
    }

    @JvmStatic
    fun parseWallpapers(json: String): List<WallpaperBean> {
        // A missing "wallpapers" array gives an empty list. Malformed JSON throws, and fetchConfig
        // catches that and reports null.
        val array = JSONObject(json).optJSONArray("wallpapers") ?: return emptyList()
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            WallpaperBean().apply {
                name = obj.optString("name")
                title = obj.optString("title")
                url = ThemeStoreHelper.resolveUrl(obj.optString("url"))
                wallpaperThumbUri = ThemeStoreHelper.resolveUrl(obj.optString("thumb"))
                obj.optJSONArray("tags")?.let { tagArray ->
                    for (k in 0 until tagArray.length()) tags.add(tagArray.getString(k))
                }
                favoriteCount = obj.optInt("favorite_count")
                // showBadge is true only when "new" is exactly 1. A missing key reads as 0.
                showBadge = obj.optInt("new") == 1
            }
        }
    }
}
