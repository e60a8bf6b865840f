/*
 * Holds the image, title text and icon of one theme preview entry, each found once by id in the
 * given root when the binding is built.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class ThemePreviewItemBinding extends ViewDataBinding {
    public final ImageView image;
    public final TextView title;
    public final ImageView icon;

    public ThemePreviewItemBinding(View root) {
        super(root);
        image = root.findViewById(R.id.image);
        title = root.findViewById(R.id.title);
        icon = root.findViewById(R.id.icon);
    }
}
