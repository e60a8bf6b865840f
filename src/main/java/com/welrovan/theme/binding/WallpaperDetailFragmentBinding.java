/*
 * Holds one wallpaper detail page's views: favorite icon and its count, a list of related
 * wallpapers, and the title. The ids carry a wp_detail_ prefix that the field names leave out.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.theme.R;

public class WallpaperDetailFragmentBinding extends ViewDataBinding {
    public final ImageView favorite;
    public final TextView favoriteCount;
    public final RecyclerView relatedList;
    public final TextView title;

    public WallpaperDetailFragmentBinding(View root) {
        super(root);
        favorite = root.findViewById(R.id.wp_detail_favorite);
        favoriteCount = root.findViewById(R.id.wp_detail_favorite_count);
        relatedList = root.findViewById(R.id.wp_detail_related_list);
        title = root.findViewById(R.id.wp_detail_title);
    }
}
