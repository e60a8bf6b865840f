/*
 * Computes colour statistics on an evenly spaced grid of pixels. The grid is thinned until it
 * holds roughly MAX_SAMPLES points, and pixels are read one row at a time.
 */
package com.welrovan.theme.store.util

import android.graphics.Bitmap
import android.graphics.Color

object ColorUtils {
    /** What getDominantColor answers when no colour dominates. */
    const val NO_DOMINANT_COLOR = 0xFF123456.toInt()

    private const val MAX_SAMPLES = 16384

    /**
     * The average of the most frequent colour group (colours quantised to 4 bits a channel) among
     * the visible pixels, when that group holds at least a quarter of them; else NO_DOMINANT_COLOR.
     */
    @JvmStatic
    fun getDominantColor(bitmap: Bitmap): Int {
        val counts = HashMap<Int, IntArray>()
        var total = 0
        forEachSample(bitmap) { c ->
            if (Color.alpha(c) < 128) return@forEachSample
            total++
            val key = (Color.red(c) shr 4 shl 8) or (Color.green(c) shr 4 shl 4) or (Color.blue(c) shr 4)
            // Slot [0] counts pixels and slots [1] to [3] sum each channel, so the result is the
            // group's real mean rather than the centre of its bucket.
            val sums = counts.getOrPut(key) { IntArray(4) }
            sums[0]++
            sums[1] += Color.red(c)
            sums[2] += Color.green(c)
            sums[3] += Color.blue(c)
        }
        val best = counts.values.maxByOrNull { it[0] } ?: return NO_DOMINANT_COLOR
        // The top group needs a quarter of the visible samples: 300 of 1000 passes and 240 of 1000
        // fails.
        if (best[0] * 4 < total) return NO_DOMINANT_COLOR
        return Color.rgb(best[1] / best[0], best[2] / best[0], best[3] / best[0])
    }

    /** The opaque average colour of the visible pixels, weighted by alpha; 0 when none is visible. */
    @JvmStatic
    fun getAverageColor(bitmap: Bitmap): Int {
        var r = 0L
        var g = 0L
        var b = 0L
        var weight = 0L
        forEachSample(bitmap) { c ->
            val a = Color.alpha(c)
            if (a == 0) return@forEachSample
            // Each channel is weighted by alpha, so a pixel with alpha 51 counts a fifth as much
            // as an opaque one.
            r += Color.red(c).toLong() * a
            g += Color.green(c).toLong() * a
            b += Color.blue(c).toLong() * a
            weight += a
        }
        if (weight == 0L) return Color.TRANSPARENT
        return Color.rgb((r / weight).toInt(), (g / weight).toInt(), (b / weight).toInt())
    }

    /** The pixel at (x, y), or 0 outside the bitmap. */
    @JvmStatic
    fun getPixelColor(bitmap: Bitmap, x: Int, y: Int): Int {
        if (x < 0 || y < 0 || x >= bitmap.width || y >= bitmap.height) return 0
        return bitmap.getPixel(x, y)
    }

    private inline fun forEachSample(bitmap: Bitmap, action: (Int) -> Unit) {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return
        var step = 1
        // step grows until the thinned grid fits. A 1000×1000 bitmap needs step 8, because 125×125
        // = 15625, while step 7 gives 142×142 = 20164.
        while ((w / step) * (h / step) > MAX_SAMPLES) step++
        val row = IntArray(w)
        var y = 0
        while (y < h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            var x = 0
            while (x < w) {
                action(row[x])
                x += step
            }
            y += step
        }
    }
}
