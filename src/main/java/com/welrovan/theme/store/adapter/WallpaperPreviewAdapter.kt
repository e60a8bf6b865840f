/*
 * Binds wallpaper beans to fixed-size preview cards in a RecyclerView. Each card loads its image
 * from the local file under WallpaperBeanCache.wallpaperPath when that file exists, and from the
 * bean's url otherwise. Card size and spacing are worked out once, from the screen width and
 * dimension resources, when the adapter is built. Clicks reach onPreviewClickListener with the
 * card's current adapter position.
 */
package com.welrovan.theme.store.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.R
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.WallpaperBeanCache
import com.welrovan.theme.store.view.WallpaperPreviewItemView
import java.io.File

class WallpaperPreviewAdapter(private val activity: Activity, private val beans: List<WallpaperBean>) :
    RecyclerView.Adapter<WallpaperPreviewAdapter.PreviewViewHolder>() {
    var onPreviewClickListener: OnPreviewClickListener? = null
    private val screenWidth = activity.resources.displayMetrics.widthPixels
    val itemMargin = activity.resources.getDimensionPixelSize(R.dimen.wp_preview_item_margin)
    val edgePadding = activity.resources.getDimensionPixelSize(R.dimen.wp_preview_edge_padding)
    /**
     * A card is three fifths of the screen wide with a 9:16 shape. On a 1080-pixel screen that
     * gives 648 by 1152, and centerOffset is (1080 - 648) / 2 = 216.
     */
    val itemWidth = screenWidth * 3 / 5
    val itemHeight = itemWidth * 16 / 9
    val centerOffset = (screenWidth - itemWidth) / 2

    interface OnPreviewClickListener {
        fun onPreviewClick(i: Int, item: WallpaperPreviewItemView)
    }

    class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val previewItemView: WallpaperPreviewItemView? = itemView as? WallpaperPreviewItemView
    }

    override fun getItemCount() = beans.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val item = WallpaperPreviewItemView(activity)
        item.layoutParams = RecyclerView.LayoutParams(itemWidth, itemHeight)
        return PreviewViewHolder(item)
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        // onCreateViewHolder always builds a WallpaperPreviewItemView, so this return only covers
        // a failed cast.
        val item = holder.previewItemView ?: return
        val bean = beans[position]
        val file = File(WallpaperBeanCache.wallpaperPath + bean.name)
        item.bean = bean
        item.isDownloaded = file.exists()
        val picasso = ImageLoader.with(activity)
        // A downloaded file takes priority over the url. When there is neither, no request is made
        // and no image is loaded.
        val request = when {
            item.isDownloaded -> picasso.load(file)
            bean.url.isNotEmpty() -> picasso.load(bean.url)
            else -> null
        }
        request?.placeholder(R.drawable.ic_picture_default)?.into(item.binding.previewImage)
        item.setOnClickListener {
            // The position is read when the click happens, not when the card is bound, so it is
            // still correct after items move. NO_POSITION sends nothing.
            val i = holder.bindingAdapterPosition
            if (i != RecyclerView.NO_POSITION) onPreviewClickListener?.onPreviewClick(i, item)
        }
    }
}
