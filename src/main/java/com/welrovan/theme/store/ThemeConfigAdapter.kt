/*
 * Splits the activity's shapes into pages of spanCount times rowCount items and shows each page as
 * its own nested grid. Each page gets a fresh ShapeAdapter, which is told which page to show
 * through pageIndex.
 */
package com.welrovan.theme.store

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ThemeConfigAdapter(private val activity: ThemePreviewConfigActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun getItemCount(): Int {
        // Rounds the page count up. For example, 10 shapes with spanCount 4 and rowCount 2 gives 8
        // per page, so 10 / 8 = 1 plus one page for the 2 left over, making 2 pages. No shapes
        // gives 0 pages.
        var total = activity.shapes.size / ((activity.spanCount) * activity.rowCount)
        if (activity.shapes.size % ((activity.spanCount) * activity.rowCount) > 0) {
            total += 1
        }
        return total
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout's root view must be a RecyclerView, or this cast throws.
        val root = LayoutInflater.from(activity).inflate(R.layout.item_theme_config, parent, false) as RecyclerView
        return ThemePreviewConfigActivity.RecyclerHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ThemePreviewConfigActivity.RecyclerHolder
        val adapter = activity.ShapeAdapter()
        adapter.pageIndex = position
        holder.recyclerView.adapter = adapter
        holder.recyclerView.layoutManager = GridLayoutManager(activity, activity.spanCount, LinearLayout.VERTICAL, false)
    }
}
