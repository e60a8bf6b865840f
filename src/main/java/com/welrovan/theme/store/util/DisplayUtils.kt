/*
 * Screen, icon and theme-file helpers. Icons pass through toBitmap or createIconBitmap to become
 * bitmaps, which getIconShapeInfo and getIconColorInfo then measure, the latter through
 * ColorUtils. loadThemeDrawable and canApplyTheme both build on PathUtils.rootPath and find
 * nothing until it is set.
 */
package com.welrovan.theme.store.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import com.welrovan.theme.store.beans.StoreItem
import java.io.File

object DisplayUtils {
    /** Scoped storage: the hidden ".ThemePlay" folders on external storage are not looked at. */
    @JvmField
    var disableExternalStorage: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Cuts opaque icons without a theme back to the current icon shape. */
    @JvmField
    var edgeCutEnabled: Boolean = false

    @JvmStatic
    fun dpToPx(ctx: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics).toInt()

    /** Themes unzip under PathUtils.rootPath, so they can be applied once that folder is usable. */
    @JvmStatic
    fun canApplyTheme(ctx: Context): Boolean {
        // With no root path there is no theme folder, so nothing can be applied.
        if (PathUtils.rootPath.isEmpty()) return false
        val root = File(PathUtils.rootPath)
        // Creates the folder on first use. Returns true only when it is a directory and can be
        // written to.
        return (root.isDirectory || root.mkdirs()) && root.canWrite()
    }

    @JvmStatic
    fun getStatusBarHeight(ctx: Context): Int {
        val id = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Uses 24dp when the platform has no status_bar_height resource.
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else dpToPx(ctx, 24f)
    }

    /** Up to [n] launchable apps with their icons. */
    @JvmStatic
    fun loadAppItems(ctx: Context, n: Int): List<StoreItem> {
        if (n <= 0) return emptyList()
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // take(n) keeps the package manager's order. An icon that throws while loading leaves the
        // item with a null icon rather than dropping the item.
        return pm.queryIntentActivities(intent, 0).take(n).map {
            val info = it.activityInfo
            val icon = try {
                toBitmap(it.loadIcon(pm), ctx)
            } catch (e: Exception) {
                null
            }
            StoreItem(it.loadLabel(pm).toString(), icon, ComponentName(info.packageName, info.name))
        }
    }

    @JvmStatic
    fun toBitmap(drawable: Drawable, ctx: Context): Bitmap {
        // Returns the drawable's own bitmap, not a copy.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        return createIconBitmap(drawable, ctx)
    }

    @JvmStatic
    fun createIconBitmap(drawable: Drawable, ctx: Context): Bitmap {
        // A drawable with no intrinsic size is drawn at 48dp. coerceAtLeast stops createBitmap
        // from receiving 0.
        val fallback = dpToPx(ctx, 48f).coerceAtLeast(1)
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else fallback
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else fallback
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds are saved and restored so drawing here does not change where the drawable
        // draws anywhere else.
        val old = drawable.copyBounds()
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        drawable.bounds = old
        return bitmap
    }

    /**
     * [0] is 1 when the icon is a full opaque square (its four corners opaque), else the share of
     * opaque corners; [1] is the share of opaque pixels.
     */
    @JvmStatic
    fun getIconShapeInfo(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        // When both sides exceed 2, corners are probed one pixel in from the edge. On a 100×100
        // icon those points are (1,1), (98,1), (1,98) and (98,98).
        val i = if (w > 2 && h > 2) 1 else 0
        val corners = intArrayOf(
            bitmap.getPixel(i, i), bitmap.getPixel(w - 1 - i, i),
            bitmap.getPixel(i, h - 1 - i), bitmap.getPixel(w - 1 - i, h - 1 - i)
        )
        val opaqueCorners = corners.count { Color.alpha(it) == 255 }
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val opaque = pixels.count { Color.alpha(it) == 255 }
        // Three opaque corners give [0] = 0.75, and 6000 opaque pixels out of 10000 give [1] =
        // 0.6.
        return floatArrayOf(opaqueCorners / 4f, if (pixels.isEmpty()) 0f else opaque.toFloat() / pixels.size)
    }

    /** {hue, saturation, value, colour} of the icon's main colour. */
    @JvmStatic
    fun getIconColorInfo(bitmap: Bitmap): FloatArray {
        var color = ColorUtils.getDominantColor(bitmap)
        // The alpha-weighted average is used when no colour group holds a quarter of the samples.
        if (color == ColorUtils.NO_DOMINANT_COLOR) color = ColorUtils.getAverageColor(bitmap)
        // Forced opaque. An icon with no visible pixel averages to 0, which becomes opaque black
        // here.
        color = color or (0xFF shl 24)
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return floatArrayOf(hsv[0], hsv[1], hsv[2], color.toFloat())
    }

    /** The image [name].png (or .jpg) in the folder of theme [themeKey] under PathUtils.rootPath. */
    @JvmStatic
    fun loadThemeDrawable(name: String?, themeKey: String?): Drawable? {
        if (name.isNullOrEmpty() || themeKey.isNullOrEmpty()) return null
        val dir = File(PathUtils.rootPath + themeKey)
        // A .png wins over a .jpg with the same name, and directories with those names are
        // skipped.
        val file = listOf("$name.png", "$name.jpg").map { File(dir, it) }.firstOrNull { it.isFile } ?: return null
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        return BitmapDrawable(Resources.getSystem(), bitmap)
    }
}
