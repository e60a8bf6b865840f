/*
 * Repaints the dots as a page-change callback. It also paints them once at construction from the
 * pager's current item, so the dots are right before any swipe.
 */
package com.welrovan.theme.store

import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2

/** Marks the indicator dot of the current shape page. */
class PagerHolder(private val pageCount: Int, private val activity: ThemePreviewConfigActivity) : ViewPager2.OnPageChangeCallback() {
    init {
        mark(activity.binding.shapePager.currentItem)
    }

    override fun onPageSelected(position: Int) {
        mark(position)
    }

    private fun mark(position: Int) {
        val indicator = activity.binding.indicator
        // Only the first min(pageCount, childCount) dots change. With 3 pages at position 1, dot 1
        // is selected and dots 0 and 2 are not.
        for (i in 0 until minOf(pageCount, indicator.childCount)) {
            val dot = indicator.getChildAt(i) as? ImageView ?: continue
            dot.setImageResource(if (i == position) R.drawable.config_select else R.drawable.config_middle)
        }
    }
}
