/*
 * Computes per-item offsets from the activity's spanCount and the screen width on every layout
 * pass.
 */
package com.welrovan.theme.store

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.store.util.DisplayUtils

/** Spreads the square icon cells of the config screen evenly across a row and spaces the rows. */
class ThemeItemDecoration(private val activity: ThemePreviewConfigActivity) : RecyclerView.ItemDecoration() {
    private val rowSpacing = DisplayUtils.dpToPx(activity, 12f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val span = activity.spanCount
        val cell = (activity.resources.displayMetrics.widthPixels * 0.9 / span).toInt()
        val column = (parent.width - parent.paddingLeft - parent.paddingRight) / span
        // With a 1080 px screen, span 4 and 1040 px inside the list, cell is 243, column 260 and
        // side 8. A column narrower than the cell gets no side margin.
        val side = maxOf(0, column - cell) / 2
        outRect.set(side, 0, side, rowSpacing)
    }
}
