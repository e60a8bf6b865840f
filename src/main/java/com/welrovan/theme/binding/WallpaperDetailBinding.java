/*
 * Holds the wallpaper detail screen's header recycler and two pagers, bottom and download, which
 * HeaderTouchListener fake-drags together. Their ids carry a wp_ prefix that the field names drop.
 */
package com.welrovan.theme.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.welrovan.theme.R;

public class WallpaperDetailBinding extends ViewDataBinding {
    public final RecyclerView wpHeaderRecyclerView;
    public final ViewPager2 bottomViewPager;
    public final ViewPager2 downloadViewPager;

    public WallpaperDetailBinding(View root) {
        super(root);
        wpHeaderRecyclerView = root.findViewById(R.id.wp_header_recycler_view);
        bottomViewPager = root.findViewById(R.id.wp_bottom_view_pager);
        downloadViewPager = root.findViewById(R.id.wp_download_view_pager);
    }
}
