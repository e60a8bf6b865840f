/*
 * Supplies the pages of a ViewPager from the host fragment's pages array, building a page only
 * when its slot is null and storing it back so later requests reuse the same view. Positions 0, 1
 * and 2 each build their own kind of view, and any higher position builds an icon pack view.
 * getCount follows the array size, so the array's length fixes how many pages exist.
 */
package com.welrovan.theme.store.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.welrovan.theme.R
import com.welrovan.theme.store.MineIconPackView
import com.welrovan.theme.store.MineWallpaperView
import com.welrovan.theme.store.TabView
import com.liveeffectlib.wallpaper.MineWallpaperRecyclerView

class StorePagerAdapter(private val host: MineFragment) : PagerAdapter() {

    /**
     * A cached page is added back as it is; only an empty slot is inflated or constructed, and it
     * is stored before adding so destroyItem can find it by position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view = host.pages[position]
        if (view == null) {
            view = when (position) {
                0 -> (LayoutInflater.from(host.context)
                    .inflate(R.layout.mine_wallpaper_view_item, container, false) as TabView).apply {
                    setup(null)
                    loadThemes()
                    setAppliedTheme(host.themeName)
                }
                1 -> MineWallpaperView(host.context, null).apply { setup(null) }
                2 -> LayoutInflater.from(host.context)
                    .inflate(R.layout.mine_live_wallpaper_view, container, false)
                    .apply { findViewById<MineWallpaperRecyclerView>(R.id.cloud_wallpaper).loadWallpapers(0) }
                else -> MineIconPackView(host.context).apply { setup(null) }
            }
            host.pages[position] = view
        }
        container.addView(view)
        return view
    }

    override fun getCount() = host.pages.size

    /**
     * The page view itself is the key object returned by instantiateItem, so an equality check is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The view leaves the container but stays in host.pages, so the next instantiateItem for
        // this position re-adds it without rebuilding.
        container.removeView(host.pages[position])
    }
}
