/*
 * Holds the store's main screen views: a frame that hosts the current page's fragment, and a radio
 * group of four tabs for themes, wallpapers, live wallpapers and the user's own items. Every field
 * is resolved by id once at construction and is null where the layout has no such id.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class SimpleStoreLayoutBinding extends ViewDataBinding {
    public final FrameLayout fragmentContainer;
    public final RadioGroup tabGroup;
    public final AppCompatRadioButton themeTab;
    public final AppCompatRadioButton wallpaperTab;
    public final AppCompatRadioButton liveWallpaperTab;
    public final AppCompatRadioButton mineTab;

    public SimpleStoreLayoutBinding(View root) {
        super(root);
        fragmentContainer = root.findViewById(R.id.fragment_container);
        tabGroup = root.findViewById(R.id.tab_group);
        themeTab = root.findViewById(R.id.theme_tab);
        wallpaperTab = root.findViewById(R.id.wallpaper_tab);
        liveWallpaperTab = root.findViewById(R.id.live_wallpaper_tab);
        mineTab = root.findViewById(R.id.mine_tab);
    }
}
