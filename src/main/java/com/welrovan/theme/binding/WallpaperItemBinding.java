package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class WallpaperItemBinding extends ViewDataBinding {
    public final ImageView a;
    public final TextView b;
    public final View c;
    public final ImageView d;

    public WallpaperItemBinding(View root) {
        super(root);
        a = root.findViewById(R.id.wp_item_favorite);
        b = root.findViewById(R.id.wp_item_favorite_count);
        c = root.findViewById(R.id.wp_item_new_badge);
        d = root.findViewById(R.id.wp_item_thumbnail);
    }
}
