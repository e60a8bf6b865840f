/*
 * Gives every grid item the same spacing on all four sides, taken from wp_grid_spacing, so
 * adjacent items end up twice that far apart.
 */
package com.welrovan.theme.store.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.R

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = parent.resources.getDimensionPixelSize(R.dimen.wp_grid_spacing)
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
