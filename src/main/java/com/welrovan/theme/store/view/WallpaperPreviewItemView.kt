/*
 * A frame that inflates its wallpaper preview layout into itself through data binding when
 * constructed. It carries the bean it shows and a downloaded flag for whoever binds it, and
 * @JvmOverloads provides constructors for both code and XML.
 */
package com.welrovan.theme.store.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import com.welrovan.theme.R
import com.welrovan.theme.binding.WallpaperPreviewItemBinding
import com.welrovan.theme.store.beans.WallpaperBean

class WallpaperPreviewItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var bean: WallpaperBean? = null
    var isDownloaded = false
    val binding: WallpaperPreviewItemBinding =
        DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.wallpaper_preview_item, this, true)
}
