/*
 * Keeps the store's per-theme state in one private preferences file: favorites, like counts, and
 * the applied theme's package and name. It also turns relative store paths into full URLs.
 * Favorites are kept twice: as a set of theme names (addFavorite, removeFavorite) and as one
 * boolean per name (setFavoriteStatus, isFavorite). These are separate keys, and neither side
 * updates the other.
 */
package com.welrovan.theme

import android.content.Context
import android.content.SharedPreferences
import com.welrovan.theme.store.Utils
import com.welrovan.theme.store.beans.ThemeDataBean

object ThemeStoreHelper {
    private const val PREFS = "theme_store"
    private const val KEY_FAVORITES = "favorite_themes"
    private const val KEY_APPLIED_PACKAGE = "applied_theme_package"
    private const val KEY_APPLIED_NAME = "applied_theme_name"

    /**
     * Going through the application context makes every caller read and write the same
     * preferences.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun addFavorite(ctx: Context, bean: ThemeDataBean) {
        // The set handed back by getStringSet must not be changed in place, so it is copied before
        // a name is added or removed.
        val set = HashSet(prefs(ctx).getStringSet(KEY_FAVORITES, emptySet())!!)
        set.add(bean.themeName)
        prefs(ctx).edit().putStringSet(KEY_FAVORITES, set).apply()
    }

    @JvmStatic
    fun removeFavorite(ctx: Context, bean: ThemeDataBean) {
        val set = HashSet(prefs(ctx).getStringSet(KEY_FAVORITES, emptySet())!!)
        set.remove(bean.themeName)
        prefs(ctx).edit().putStringSet(KEY_FAVORITES, set).apply()
    }

    @JvmStatic
    fun setFavoriteStatus(ctx: Context, name: String, favorite: Boolean) {
        prefs(ctx).edit().putBoolean("favorite_$name", favorite).apply()
    }

    @JvmStatic
    fun isFavorite(ctx: Context, name: String): Boolean =
        prefs(ctx).getBoolean("favorite_$name", false)

    @JvmStatic
    fun saveLikeCount(ctx: Context, name: String, count: Int) {
        prefs(ctx).edit().putInt("like_count_$name", count).apply()
    }

    @JvmStatic
    fun getLikeCount(ctx: Context, name: String, default: Int): Int =
        prefs(ctx).getInt("like_count_$name", default)

    @JvmStatic
    fun saveAppliedThemePackage(ctx: Context, pkg: String) {
        prefs(ctx).edit().putString(KEY_APPLIED_PACKAGE, pkg).apply()
    }

    @JvmStatic
    fun saveAppliedThemeName(ctx: Context, name: String) {
        prefs(ctx).edit().putString(KEY_APPLIED_NAME, name).apply()
    }

    @JvmStatic
    fun getAppliedThemeName(ctx: Context): String? = prefs(ctx).getString(KEY_APPLIED_NAME, null)

    @JvmStatic
    fun resolveUrl(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val base = Utils.appContext.getString(R.string.store_base_url)
        // Slashes are trimmed so that exactly one joins the parts: base B/ and path /a.png give
        // B/a.png. Utils.init must have run first, or appContext is unset.
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }
}
