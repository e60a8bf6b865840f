/*
 * Reads the icon scale stored in the private theme_config preferences, giving 1 when none is
 * saved.
 */
package com.welrovan.theme

import android.content.Context

object ThemeConfig {
    const val PREFS_NAME = "theme_config"
    const val KEY_ICON_SCALE = "icon_scale"

    @JvmStatic
    fun getIconScale(ctx: Context): Float =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getFloat(KEY_ICON_SCALE, 1f)
}
