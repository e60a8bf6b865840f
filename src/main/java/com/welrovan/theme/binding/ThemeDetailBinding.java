/*
 * Holds the theme detail screen views: a recycler of preview images, title, size and like-count
 * texts, a favorite button, and a recycler of recommended themes. It also holds the apply button,
 * a DownloadProgressButton from liveeffectlib so it can show progress. Each view is found by id
 * when the binding is built.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.liveeffectlib.views.DownloadProgressButton;
import com.welrovan.theme.R;

public class ThemeDetailBinding extends ViewDataBinding {
    public final RecyclerView previewRecycler;
    public final TextView titleView;
    public final TextView sizeView;
    public final TextView likeCountView;
    public final ImageView favoriteButton;
    public final RecyclerView recommendRecycler;
    public final DownloadProgressButton applyButton;

    public ThemeDetailBinding(View root) {
        super(root);
        previewRecycler = root.findViewById(R.id.preview_recycler);
        titleView = root.findViewById(R.id.title_view);
        sizeView = root.findViewById(R.id.size_view);
        likeCountView = root.findViewById(R.id.like_count_view);
        favoriteButton = root.findViewById(R.id.favorite_button);
        recommendRecycler = root.findViewById(R.id.recommend_recycler);
        applyButton = root.findViewById(R.id.apply_button);
    }
}
