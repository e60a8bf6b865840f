/*
 * Builds, in code, one full-page frame per wallpaper with a centered DownloadProgressButton. Each
 * bind checks whether the file already exists under WallpaperBeanCache.wallpaperPath. If it does,
 * the button is done and offers to set the wallpaper; otherwise it is normal and offers to
 * download. Taps go to the optional listener with the position and button.
 */
package com.welrovan.theme.store.adapter

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.liveeffectlib.views.DownloadProgressButton
import com.welrovan.theme.R
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.util.WallpaperBeanCache
import java.io.File

class DownloadAdapter(private val beans: List<WallpaperBean>, private val activity: Activity) :
    RecyclerView.Adapter<DownloadAdapter.DownloadHolder>() {
    var onDownloadClickListener: OnDownloadClickListener? = null

    interface OnDownloadClickListener {
        fun onDownloadClick(position: Int, progressButton: DownloadProgressButton)
    }

    class DownloadHolder(page: FrameLayout, val button: DownloadProgressButton) : RecyclerView.ViewHolder(page)

    override fun getItemCount() = beans.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadHolder {
        val page = FrameLayout(activity)
        page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val button = DownloadProgressButton(activity)
        page.addView(button, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return DownloadHolder(page, button)
    }

    override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
        // Checked on every bind, so rebinding after a save shows the done state.
        val saved = File(WallpaperBeanCache.wallpaperPath + beans[position].name).exists()
        holder.button.setState(if (saved) DownloadProgressButton.STATE_DONE else DownloadProgressButton.STATE_NORMAL)
        holder.button.setCurrentText(activity.getString(if (saved) R.string.wp_set_wallpaper else R.string.wp_download))
        holder.button.setOnClickListener {
            val i = holder.bindingAdapterPosition
            // NO_POSITION means the holder is leaving the list, so the tap is dropped; with no
            // listener set, nothing happens.
            if (i != RecyclerView.NO_POSITION) onDownloadClickListener?.onDownloadClick(i, holder.button)
        }
    }
}
