/*
 * Fits a wallpaper to the screen. getWallpaperSuggest turns the display size into a portrait width
 * and height, cropWallpaperBitmap cuts a bitmap to that shape and size, and realSetWallpaper hands
 * the result to the system wallpaper manager. The two save methods record sizes in one private
 * preferences file, either per wallpaper file or for the whole screen.
 */
package com.welrovan.theme.store.util

import android.app.WallpaperManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.WindowManager

object WallpaperUtils {
    private const val PREFS_NAME = "wallpaper_dimension"

    /** The size a wallpaper is cropped to: the screen, in portrait. */
    class WallpaperOption(@JvmField val width: Int, @JvmField val height: Int)

    @JvmStatic
    fun getWallpaperSuggest(res: Resources, wm: WindowManager): WallpaperOption {
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        if (dm.widthPixels <= 0 || dm.heightPixels <= 0) dm.setTo(res.displayMetrics)
        /**
         * The smaller side becomes the width and the larger the height, whatever the rotation, so
         * a 2400×1080 landscape screen gives 1080×2400. The floor of 1 keeps the ratio in
         * cropWallpaperBitmap, which divides by height, from dividing by zero.
         */
        val w = minOf(dm.widthPixels, dm.heightPixels).coerceAtLeast(1)
        val h = maxOf(dm.widthPixels, dm.heightPixels).coerceAtLeast(1)
        return WallpaperOption(w, h)
    }

    /**
     * The largest centred part of [bitmap] (or of [crop] inside it) with the option's aspect ratio,
     * scaled down to the option's size when larger.
     */
    @JvmStatic
    fun cropWallpaperBitmap(bitmap: Bitmap, option: WallpaperOption, crop: Rect?): Bitmap {
        val area = Rect(0, 0, bitmap.width, bitmap.height)
        // A crop lying wholly outside the bitmap is ignored, and the whole bitmap is used instead.
        if (crop != null && !area.intersect(crop)) area.set(0, 0, bitmap.width, bitmap.height)
        val ratio = option.width.toFloat() / option.height
        var cw = area.width()
        var ch = area.height()
        // Trims whichever side is too long for the ratio. For a 2000×1000 bitmap and a 1080×1920
        // option, the ratio is 0.5625, which gives cw 562 and ch 1000, centred at x 719.
        if (cw.toFloat() / ch > ratio) cw = (ch * ratio).toInt().coerceAtLeast(1) else ch = (cw / ratio).toInt().coerceAtLeast(1)
        val x = area.left + (area.width() - cw) / 2
        val y = area.top + (area.height() - ch) / 2
        // When nothing is cut, the input bitmap itself is returned, so callers must not treat the
        // result as a separate copy.
        var result = if (x == 0 && y == 0 && cw == bitmap.width && ch == bitmap.height) bitmap else Bitmap.createBitmap(bitmap, x, y, cw, ch)
        // Only the width is compared, because the crop already has the option's ratio. A 3000×6000
        // bitmap crops to 3000×5333 and is scaled down to 1080×1920, while a crop smaller than the
        // option keeps its size.
        if (cw > option.width) {
            result = Bitmap.createScaledBitmap(result, option.width, option.height, true)
        }
        return result
    }

    /** Sets [bitmap] as the home-screen wallpaper; false when the system refuses it. */
    @JvmStatic
    fun realSetWallpaper(ctx: Context, bitmap: Bitmap, option: WallpaperOption): Boolean {
        return try {
            val manager = WallpaperManager.getInstance(ctx)
            // The size is suggested before the bitmap is set, and any exception from either call
            // turns into false rather than propagating.
            manager.suggestDesiredDimensions(option.width, option.height)
            manager.setBitmap(bitmap)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Remembers the size the wallpaper file at [path] was set with. */
    @JvmStatic
    fun saveSpecialSuggestWallpaperDimension(ctx: Context, path: String, option: WallpaperOption) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("$path.width", option.width)
            .putInt("$path.height", option.height)
            .apply()
    }

    /** Remembers the size suggested for this screen. */
    @JvmStatic
    fun saveSuggestWallpaperDimension(ctx: Context) {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val option = getWallpaperSuggest(ctx.resources, wm)
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("suggest_width", option.width)
            .putInt("suggest_height", option.height)
            .apply()
    }
}
