/*
 * A process-wide helper, created lazily with double-checked locking, that scans an icon row by row
 * and returns the box around its visible pixels. maxSize is four times 48dp, but never less than
 * 512.
 */
package com.welrovan.theme.store.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

/** Finds where the visible content of an icon lies. */
class IconBoundsHelper private constructor(ctx: Context) {
    private val maxSize = maxOf(MIN_MAX_SIZE, DisplayUtils.dpToPx(ctx, 48f) * 4)

    /** The largest side bounds are measured in; bounds of larger bitmaps are scaled down to it. */
    fun getMaxSize(): Int = maxSize

    /** [0] is the bounds of the pixels whose alpha is above ALPHA_THRESHOLD (empty if there are none). */
    fun getBounds(bitmap: Bitmap): Array<Rect> {
        val w = bitmap.width
        val h = bitmap.height
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        val row = IntArray(w)
        for (y in 0 until h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                if (Color.alpha(row[x]) > ALPHA_THRESHOLD) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    bottom = y
                }
            }
        }
        if (right < 0) return arrayOf(Rect())
        // right and bottom are inclusive pixel indices, so one is added to each to make an
        // exclusive Rect.
        val bounds = Rect(left, top, right + 1, bottom + 1)
        val side = maxOf(w, h)
        if (side > maxSize) {
            val f = maxSize.toFloat() / side
            // Scaled by maxSize/side. Left and top round down and right and bottom round up, so
            // the box still covers every counted pixel. With a 1024-pixel side and maxSize 512,
            // the span 101..301 maps to 50..151.
            bounds.set((bounds.left * f).toInt(), (bounds.top * f).toInt(), Math.ceil((bounds.right * f).toDouble()).toInt(), Math.ceil((bounds.bottom * f).toDouble()).toInt())
        }
        return arrayOf(bounds)
    }

    companion object {
        const val ALPHA_THRESHOLD = 24
        private const val MIN_MAX_SIZE = 512

        @Volatile
        private var instance: IconBoundsHelper? = null

        @JvmStatic
        fun getInstance(ctx: Context): IconBoundsHelper =
            instance ?: synchronized(this) {
                // The first caller's context fixes maxSize for the life of the process. The
                // application context is used when there is one, so the singleton does not hold an
                // activity.
                instance ?: IconBoundsHelper(ctx.applicationContext ?: ctx).also { instance = it }
            }
    }
}
