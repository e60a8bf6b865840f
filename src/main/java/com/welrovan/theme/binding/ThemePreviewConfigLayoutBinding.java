/*
 * Holds the theme configuration screen views: header, back button, wallpaper image, theme list,
 * icon-shape pager with its dot indicator, and a seek bar for the icon scale. PagerHolder reads
 * shapePager's current page and repaints the indicator's child dots. All views are resolved by id
 * when the binding is built.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.welrovan.theme.R;

public class ThemePreviewConfigLayoutBinding extends ViewDataBinding {
    public final LinearLayout header;
    public final ImageView back;
    public final ImageView wallpaper;
    public final RecyclerView themeList;
    public final ViewPager2 shapePager;
    public final LinearLayout indicator;
    public final SeekBar scaleSeekBar;

    public ThemePreviewConfigLayoutBinding(View root) {
        super(root);
        header = root.findViewById(R.id.header);
        back = root.findViewById(R.id.back);
        wallpaper = root.findViewById(R.id.wallpaper);
        themeList = root.findViewById(R.id.theme_list);
        shapePager = root.findViewById(R.id.shape_pager);
        indicator = root.findViewById(R.id.indicator);
        scaleSeekBar = root.findViewById(R.id.scale_seek_bar);
    }
}
