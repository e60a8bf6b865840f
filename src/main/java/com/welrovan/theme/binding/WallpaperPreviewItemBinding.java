/*
 * Holds one wallpaper preview page: the image, a layout wrapping the download progress, the
 * progress bar itself and its downloading text. Each is found once by its wp_preview_ prefixed id.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class WallpaperPreviewItemBinding extends ViewDataBinding {
    public final ImageView previewImage;
    public final View progressLayout;
    public final ProgressBar downloadProgress;
    public final TextView downloadingText;

    public WallpaperPreviewItemBinding(View root) {
        super(root);
        previewImage = root.findViewById(R.id.wp_preview_image);
        progressLayout = root.findViewById(R.id.wp_preview_progress_layout);
        downloadProgress = root.findViewById(R.id.wp_preview_download_progress);
        downloadingText = root.findViewById(R.id.wp_preview_downloading_text);
    }
}
