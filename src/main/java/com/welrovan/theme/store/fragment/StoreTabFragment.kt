/*
 * Base classes for the store home tabs. StoreListFragment shows a two-column grid. Subclasses
 * supply the data, the binding, the click action and the shared listener list to join. The refresh
 * Runnable joins that list when the view is created and leaves it when the view is destroyed, so a
 * config that arrives later reloads the grid only while the view exists. Every reload replaces
 * items entirely and redraws the whole list.
 */
package com.welrovan.theme.store.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.R

/** One tab of the store home. */
abstract class StoreTabFragment : Fragment()

/** A tab showing a grid of store items (image, title, count), reloaded whenever [listeners] fire. */
abstract class StoreListFragment<T> : StoreTabFragment() {
    val items = ArrayList<T>()
    private val adapter = ItemAdapter()
    /**
     * Kept as a single instance so the object removed in onDestroyView is the same one that was
     * added. A new lambda would not match it.
     */
    private val refresh = Runnable { reload() }

    protected abstract val listeners: MutableList<Runnable>
    protected abstract fun loadItems(): List<T>
    protected abstract fun bind(holder: ItemHolder, item: T)
    protected abstract fun onItemClick(view: View, item: T)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.store_tab_list, container, false) as RecyclerView
        list.layoutManager = GridLayoutManager(inflater.context, 2)
        list.adapter = adapter
        listeners.add(refresh)
        reload()
        return list
    }

    override fun onDestroyView() {
        listeners.remove(refresh)
        super.onDestroyView()
    }

    fun reload() {
        items.clear()
        items.addAll(loadItems())
        adapter.notifyDataSetChanged()
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.store_item_image)
        val title: TextView = view.findViewById(R.id.store_item_title)
        val count: TextView = view.findViewById(R.id.store_item_count)
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.store_list_item, parent, false))

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = items[position]
            bind(holder, item)
            // The click captures the item bound here rather than the position, so the action
            // receives the item that was on screen when the cell was bound.
            holder.itemView.setOnClickListener { onItemClick(it, item) }
        }

        override fun getItemCount() = items.size
    }
}
