/*
 * A store tab that inflates the live wallpaper layout and asks its MineWallpaperRecyclerView to
 * load wallpapers while the view is being created.
 */
package com.welrovan.theme.store.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.liveeffectlib.wallpaper.MineWallpaperRecyclerView
import com.welrovan.theme.R

class LiveWallpaperFragment : StoreTabFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.mine_live_wallpaper_view, container, false)
        view.findViewById<MineWallpaperRecyclerView>(R.id.cloud_wallpaper).loadWallpapers(0)
        return view
    }
}
