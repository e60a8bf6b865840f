/*
 * Holds one wallpaper grid cell: favorite icon, favorite count, a new badge of any view type, and
 * the thumbnail. Each is found by its wp_item_ prefixed id.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class WallpaperItemBinding extends ViewDataBinding {
    public final ImageView favorite;
    public final TextView favoriteCount;
    public final View newBadge;
    public final ImageView thumbnail;

    public WallpaperItemBinding(View root) {
        super(root);
        favorite = root.findViewById(R.id.wp_item_favorite);
        favoriteCount = root.findViewById(R.id.wp_item_favorite_count);
        newBadge = root.findViewById(R.id.wp_item_new_badge);
        thumbnail = root.findViewById(R.id.wp_item_thumbnail);
    }
}
