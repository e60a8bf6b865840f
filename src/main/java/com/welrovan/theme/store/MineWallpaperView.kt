/*
 * setup adds a three-column grid and refills it with the folder's jpg, jpeg, png and webp files in
 * any letter case, sorted by name and shown as reduced thumbnails. A tap rebuilds a WallpaperBean
 * from the file name for WallpaperSetActivity, which reads wallpaperPath plus that name.
 */
package com.welrovan.theme.store

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.util.WallpaperBeanCache
import java.io.File

/**
 * The wallpapers saved by WallpaperSetActivity: the image files in WallpaperBeanCache.wallpaperPath.
 */
class MineWallpaperView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val adapter = MineListAdapter { open(it) }

    fun setup(bundle: Bundle?) {
        addView(mineList(context, adapter, 3))
        adapter.items.clear()
        // A missing or unreadable folder makes listFiles return null, so the grid stays empty.
        File(WallpaperBeanCache.wallpaperPath).listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp") }
            ?.sortedBy { it.name }
            ?.forEach { adapter.items.add(it.name to decodeThumb(context, it)) }
        adapter.notifyDataSetChanged()
    }

    private fun open(position: Int) {
        val name = adapter.items[position].first
        val bean = WallpaperBean()
        bean.name = name
        // The title drops the last extension: beach.jpg gives beach, and a name without a dot
        // stays whole.
        bean.title = name.substringBeforeLast('.')
        WallpaperSetActivity.start(context, bean)
    }
}
