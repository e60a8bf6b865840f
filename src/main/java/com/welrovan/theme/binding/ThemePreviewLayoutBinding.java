/*
 * Holds the theme preview screen views: a top bar with back button, theme name, like count and
 * like button; a text that acts as the config button; the apply button; the wallpaper preview; and
 * a recycler listing the theme's icons. Every view is looked up by id once in the constructor and
 * is null where absent.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.theme.R;

public class ThemePreviewLayoutBinding extends ViewDataBinding {
    public final LinearLayout topBar;
    public final ImageView backButton;
    public final TextView themeName;
    public final TextView likeCount;
    public final ImageView likeButton;
    public final TextView configButton;
    public final Button applyButton;
    public final ImageView wallpaperPreview;
    public final RecyclerView iconList;

    public ThemePreviewLayoutBinding(View root) {
        super(root);
        topBar = root.findViewById(R.id.top_bar);
        backButton = root.findViewById(R.id.back_button);
        themeName = root.findViewById(R.id.theme_name);
        likeCount = root.findViewById(R.id.like_count);
        likeButton = root.findViewById(R.id.like_button);
        configButton = root.findViewById(R.id.config_button);
        applyButton = root.findViewById(R.id.apply_button);
        wallpaperPreview = root.findViewById(R.id.wallpaper_preview);
        iconList = root.findViewById(R.id.icon_list);
    }
}
