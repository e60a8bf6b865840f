/*
 * Lists downloaded themes in a two-column grid and opens a tapped one in ThemePreviewActivity. The
 * file also holds the grid, thumbnail and adapter helpers shared by the three Mine views. setup
 * only attaches the grid; loadThemes fills it from the theme folders, and setAppliedTheme marks
 * the applied name, so either can run again to refresh. A tap builds a ThemeDataBean from the
 * folder name plus the like count and favorite flag saved by ThemeStoreHelper.
 */
package com.welrovan.theme.store

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.util.PathUtils
import java.io.File

/**
 * The downloaded themes: every folder under PathUtils.rootPath except "wallpaper", which holds
 * the saved wallpapers.
 */
class TabView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val adapter = MineListAdapter { open(it) }

    fun setup(bundle: Bundle?) {
        addView(mineList(context, adapter, 2))
    }

    fun loadThemes() {
        adapter.items.clear()
        File(PathUtils.rootPath).listFiles()?.filter { it.isDirectory && it.name != "wallpaper" }
            ?.sortedBy { it.name }
            ?.forEach { dir ->
                val wallpaper = listOf("wallpaper.jpg", "wallpaper.png").map { File(dir, it) }.firstOrNull { it.exists() }
                adapter.items.add(dir.name to wallpaper?.let { decodeThumb(context, it) })
            }
        adapter.notifyDataSetChanged()
    }

    fun setAppliedTheme(name: String?) {
        adapter.marked = name
        adapter.notifyDataSetChanged()
    }

    private fun open(position: Int) {
        val name = adapter.items[position].first
        val bean = ThemeDataBean()
        bean.themeName = name
        // The package name is the fixed theme prefix plus the folder name, so folder ocean ends in
        // .ocean.
        bean.themePackageName = "com.welrovan.theme.$name"
        bean.imgFilePath = PathUtils.rootPath
        // A theme with no saved count starts at 0. The favorite flag comes from the per-name
        // boolean key, not the favorites set.
        bean.likeCount = ThemeStoreHelper.getLikeCount(context, name, 0)
        bean.isFavorite = ThemeStoreHelper.isFavorite(context, name)
        context.startActivity(Intent(context, ThemePreviewActivity::class.java).putExtra("theme_data", bean))
    }
}

/** The grid that each page of the Mine tab shows. */
internal fun mineList(context: Context, adapter: MineListAdapter, columns: Int): RecyclerView {
    val list = RecyclerView(context)
    list.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // columns is the grid's span count: 2 for themes, 3 for wallpapers and icon packs.
    list.layoutManager = GridLayoutManager(context, columns)
    list.adapter = adapter
    return list
}

internal fun decodeThumb(context: Context, file: File): Drawable? {
    val options = BitmapFactory.Options()
    // Sample size 4 keeps a quarter of the width and height: a 1080 by 1920 file decodes to 270 by
    // 480.
    options.inSampleSize = 4
    // decodeFile gives null for an unreadable or non-image file, and that null becomes the item's
    // empty picture.
    return BitmapFactory.decodeFile(file.path, options)?.let { BitmapDrawable(context.resources, it) }
}

/**
 * Label and picture per item; the item whose label equals marked shows "Applied".
 */
internal class MineListAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<MineListAdapter.Holder>() {
    val items = ArrayList<Pair<String, Drawable?>>()
    /**
     * Compared to each label on bind; null matches nothing, since labels are never null.
     */
    var marked: String? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.mine_item_icon)
        val label: TextView = view.findViewById(R.id.mine_item_label)
        val state: TextView = view.findViewById(R.id.mine_item_state)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.mine_list_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.icon.setImageDrawable(item.second)
        holder.label.text = item.first
        holder.state.visibility = if (item.first == marked) View.VISIBLE else View.GONE
        // The position is read when the tap happens, so an item that has moved reports where it is
        // now.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }
}
