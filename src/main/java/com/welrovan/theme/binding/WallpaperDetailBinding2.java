package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.theme.R;

public class WallpaperDetailBinding2 extends ViewDataBinding {
    public final ImageView a;
    public final TextView b;
    public final RecyclerView c;
    public final TextView d;

    public WallpaperDetailBinding2(View root) {
        super(root);
        a = root.findViewById(R.id.wp_detail_favorite);
        b = root.findViewById(R.id.wp_detail_favorite_count);
        c = root.findViewById(R.id.wp_detail_related_list);
        d = root.findViewById(R.id.wp_detail_title);
    }
}
