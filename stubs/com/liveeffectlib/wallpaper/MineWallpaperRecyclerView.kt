// Stand-in for the live-effect library's list of live wallpapers: lists the device's live
// wallpaper services by label and icon; a click asks the system to set the chosen one.
package com.liveeffectlib.wallpaper

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.service.wallpaper.WallpaperService
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MineWallpaperRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val wallpapers = ArrayList<ResolveInfo>()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = WallpaperAdapter()
    }

    fun loadWallpapers(type: Int) {
        wallpapers.clear()
        wallpapers.addAll(context.packageManager.queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA))
        adapter?.notifyDataSetChanged()
    }

    private fun pick(info: ResolveInfo) {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(info.serviceInfo.packageName, info.serviceInfo.name))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("MineWallpaperRecyclerView", "no live wallpaper picker", e)
        }
    }

    private inner class WallpaperAdapter : Adapter<ViewHolder>() {
        override fun getItemCount() = wallpapers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = TextView(parent.context)
            val pad = (12 * resources.displayMetrics.density).toInt()
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.setPadding(pad, pad, pad, pad)
            view.compoundDrawablePadding = pad
            view.gravity = Gravity.CENTER_VERTICAL
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val info = wallpapers[position]
            val pm = context.packageManager
            val size = (48 * resources.displayMetrics.density).toInt()
            val icon = info.loadIcon(pm)
            icon.setBounds(0, 0, size, size)
            val view = holder.itemView as TextView
            view.text = info.loadLabel(pm)
            view.setCompoundDrawables(icon, null, null, null)
            view.setOnClickListener { pick(wallpapers[holder.bindingAdapterPosition]) }
        }
    }
}
