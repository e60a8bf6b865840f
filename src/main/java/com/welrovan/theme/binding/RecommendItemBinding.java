/*
 * Holds the views of one theme list item: picture, prime badge, name, like count, and a favorite
 * icon inside its own tap area. Each field is found by id once in the constructor and is null if
 * the layout lacks that id.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class RecommendItemBinding extends ViewDataBinding {
    public final ImageView image;
    public final TextView primeBadge;
    public final TextView nameText;
    public final TextView likeCount;
    public final ImageView favoriteIcon;
    public final View favoriteArea;

    public RecommendItemBinding(View root) {
        super(root);
        image = root.findViewById(R.id.image);
        primeBadge = root.findViewById(R.id.prime_badge);
        nameText = root.findViewById(R.id.name_text);
        likeCount = root.findViewById(R.id.like_count);
        favoriteIcon = root.findViewById(R.id.favorite_icon);
        favoriteArea = root.findViewById(R.id.favorite_area);
    }
}
