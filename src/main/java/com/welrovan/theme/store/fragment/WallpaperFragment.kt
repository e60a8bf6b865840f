/*
 * The wallpapers tab. Each reload shows a copy of WallpaperBeanCache.beans, so later changes to
 * the cache reach the grid only when the WpaperConfigService listeners trigger a reload. Tapping
 * an item opens WallpaperDetailPagerActivity.
 */
package com.welrovan.theme.store.fragment

import android.view.View
import com.welrovan.theme.store.WallpaperDetailPagerActivity
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.config.WpaperConfigService
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.WallpaperBeanCache

class WallpaperFragment : StoreListFragment<WallpaperBean>() {
    override val listeners: MutableList<Runnable> get() = WpaperConfigService.listeners

    override fun loadItems(): List<WallpaperBean> = ArrayList(WallpaperBeanCache.beans)

    override fun bind(holder: ItemHolder, item: WallpaperBean) {
        holder.title.text = item.title
        holder.count.text = item.favoriteCount.toString()
        // Cleared before loading, so a reused cell never keeps an old thumbnail when this item has
        // none.
        holder.image.setImageDrawable(null)
        if (item.wallpaperThumbUri.isNotEmpty()) {
            ImageLoader.with(holder.itemView.context).load(item.wallpaperThumbUri).into(holder.image)
        }
    }

    override fun onItemClick(view: View, item: WallpaperBean) {
        WallpaperDetailPagerActivity.start(view.context, item)
    }
}
