/*
 * Spaces the items of a list backed by WallpaperPreviewAdapter along one axis. The first and last
 * items get the adapter's edge padding on their outer side and every other side gets its item
 * margin, so neighbours sit two margins apart; other adapters get no offsets.
 */
package com.welrovan.theme.store.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.store.adapter.WallpaperPreviewAdapter

class ItemOffsetDecoration(private val horizontal: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? WallpaperPreviewAdapter ?: return
        val position = parent.getChildAdapterPosition(view)
        val start = if (position == 0) adapter.edgePadding else adapter.itemMargin
        // With 3 items, edge 24 and margin 8, the offsets run 24/8, 8/8, 8/24, and a lone item
        // gets 24 on both sides.
        val end = if (position == adapter.itemCount - 1) adapter.edgePadding else adapter.itemMargin
        if (horizontal) outRect.set(start, 0, end, 0) else outRect.set(0, start, 0, end)
    }
}
