/*
 * Shows one wallpaper's detail: it reads a WallpaperBean from the "wallpaper_data" argument, binds
 * its title, favorite count and favorite toggle, and fills a two-column staggered grid with
 * related wallpapers. Related items come from a snapshot of WallpaperBeanCache.beans that is
 * filtered by shared tags on Dispatchers.Default and appended to wallpaperDataBeans on Main, after
 * which the adapter is notified. The inner ThumbnailAdapter reads wallpaperDataBeans directly, so
 * that list is the state the fragment and grid share. All coroutines belong to a MainScope that
 * onDestroy cancels.
 */
package com.welrovan.theme.store.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.welrovan.theme.R
import com.welrovan.theme.binding.WallpaperDetailFragmentBinding
import com.welrovan.theme.binding.WallpaperItemBinding
import com.welrovan.theme.store.PrimeRateHost
import com.welrovan.theme.store.WallpaperDetailPagerActivity
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.decoration.GridSpacingDecoration
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.WallpaperBeanCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class WallpaperDetailChildFragment : Fragment(), CoroutineScope {
    /**
     * This scope backs the CoroutineScope implementation, so async and launch inside onCreateView
     * belong to it and stop when it is cancelled.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    lateinit var argumentBundle: Bundle
    lateinit var wallpaperData: WallpaperBean
    lateinit var binding: WallpaperDetailFragmentBinding
    private val itemDecoration = GridSpacingDecoration()
    val adapter = ThumbnailAdapter()
    private val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    /**
     * This is the backing list for ThumbnailAdapter, and it is changed only on the main thread: it
     * is cleared in onCreateView and appended inside withContext(Dispatchers.Main).
     */
    val wallpaperDataBeans = ArrayList<WallpaperBean>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        argumentBundle = requireArguments()

        // requireArguments throws when no arguments were set, and this cast fails unless the entry
        // holds a serialized WallpaperBean.
        wallpaperData = argumentBundle.getSerializable("wallpaper_data") as WallpaperBean
        binding = DataBindingUtil.inflate(inflater, R.layout.layout_wp_detail_fragment, container, false)

        // The field outlives the view, so without clearing, a recreated view would append the
        // related items a second time.
        wallpaperDataBeans.clear()
        binding.relatedList.adapter = adapter
        binding.relatedList.layoutManager = layoutManager
        binding.relatedList.addItemDecoration(itemDecoration)


        // The bean's own isFavorite is overwritten with the state WallpaperBeanCache keeps for
        // this title.
        wallpaperData.isFavorite = WallpaperBeanCache.isFavorite(context, wallpaperData.title)
        binding.favorite.setImageResource(if (wallpaperData.isFavorite) R.drawable.ic_favorite_x_selected else R.drawable.ic_favorite_x)
        // The branch follows the current state: it swaps the icon, updates list membership and the
        // per-title flag, adjusts the count, then flips isFavorite. For example, count 5 and not
        // favorite becomes selected with count 6.
        binding.favorite.setOnClickListener {
            if (wallpaperData.isFavorite) {
                binding.favorite.setImageResource(R.drawable.ic_favorite_x)
                WallpaperBeanCache.removeFavorite(context, wallpaperData)
                WallpaperBeanCache.saveFavorite(context, wallpaperData.title, false)
                wallpaperData.favoriteCount--
            } else {
                binding.favorite.setImageResource(R.drawable.ic_favorite_x_selected)
                WallpaperBeanCache.addFavorite(context, wallpaperData)
                WallpaperBeanCache.saveFavorite(context, wallpaperData.title, true)
                wallpaperData.favoriteCount++
            }
            wallpaperData.isFavorite = !wallpaperData.isFavorite

            binding.favoriteCount.text = wallpaperData.favoriteCount.toString()
        }
        binding.favoriteCount.text = wallpaperData.favoriteCount.toString()
        binding.title.text = wallpaperData.title


        // ArrayList copies the cache list here, so the background filter works on a snapshot
        // rather than the live list.
        val wallpapers = ArrayList(WallpaperBeanCache.beans)

        // Collect up to 10 wallpapers sharing a tag with this one, then refresh the list on the main thread
        async(Dispatchers.Default) {
            // A bean matches when at least one of this wallpaper's tags appears in its tags, so a
            // wallpaper with no tags matches nothing. The filter does not exclude the current
            // wallpaper.
            wallpapers.filter { wallpaperBean -> wallpaperData.tags.any(wallpaperBean.tags::contains) }
                .let { wallpaperBeans ->
                    // The list is filled on the main thread, where the grid reads it.
                    withContext(Dispatchers.Main) {
                        // coerceAtMost caps the end index: 25 matches keep the first 10, 3 matches
                        // keep all 3, and 0 matches add nothing.
                        wallpaperDataBeans.addAll(wallpaperBeans.toList().subList(0, wallpaperBeans.size.coerceAtMost(10)))
                    }
                }
        }
            .invokeOnCompletion {
                // invokeOnCompletion also fires on failure, so the adapter is refreshed even then.
                // Once the fragment is destroyed the scope is cancelled and nothing is launched.
                launch(Dispatchers.Main) {
                    adapter.notifyDataSetChanged()
                }
            }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the scope's coroutines, including a filter or refresh that is still pending.
        scope.cancel()
    }

    /**
     * It binds the enclosing fragment's wallpaperDataBeans by index, so list changes appear only
     * after a notify call.
     */
    inner class ThumbnailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return wallpaperDataBeans.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = DataBindingUtil.inflate<WallpaperItemBinding>(
                LayoutInflater.from(context), R.layout.wallpaper_item, parent, false
            )
            return BindingViewHolder(binding)
        }

        @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // This shadows the fragment's wallpaperData, so the click handlers below act on the
            // grid item, not on the wallpaper being detailed.
            val wallpaperData = wallpaperDataBeans[position]

            with(holder as BindingViewHolder) {
                val binding = binding as WallpaperItemBinding

                // 收藏数
                binding.favoriteCount.text = wallpaperData.favoriteCount.toString()
                // "新" 图片
                binding.newBadge.visibility = if (wallpaperData.showBadge) View.VISIBLE else View.GONE
                // 加载图片
                if (wallpaperData.wallpaperThumbUri.isNotEmpty()) {
                    ImageLoader.getPicasso(context)
                        .load(wallpaperData.wallpaperThumbUri)
                        .apply {
                            placeholder(R.drawable.ic_picture_default)
                            into(binding.thumbnail, null)
                        }
                }

                val layoutParams = binding.root.layoutParams
                // The root's width and height are copied into
                // StaggeredGridLayoutManager.LayoutParams, or set to MATCH_PARENT both ways when
                // it has no params.
                binding.root.layoutParams = if (layoutParams != null) {
                    StaggeredGridLayoutManager.LayoutParams(layoutParams)
                } else {
                    StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                binding.thumbnail.setOnClickListener {
                    // If the application is a PrimeRateHost and showPrimeRateDialog returns true
                    // for the hosting activity, the click stops there; otherwise the detail pager
                    // opens for this item.
                    val applicationContext = context!!.applicationContext
                    if (applicationContext is PrimeRateHost && context is Activity
                        && applicationContext.showPrimeRateDialog(context as Activity)
                    ) return@setOnClickListener

                    WallpaperDetailPagerActivity.start(context!!, wallpaperData)
                }

                // Favorite state is re-read on every bind, so a recycled holder shows the cache's
                // state for this title.
                wallpaperData.isFavorite = WallpaperBeanCache.isFavorite(context, wallpaperData.title)
                binding.favorite.setImageResource(if (wallpaperData.isFavorite) R.drawable.ic_favorite_x_selected else R.drawable.ic_favorite_x)
                // This is the same toggle as the detail button, except that the item's
                // favoriteCount and its shown count stay unchanged.
                binding.favorite.setOnClickListener {
                    if (wallpaperData.isFavorite) {
                        binding.favorite.setImageResource(R.drawable.ic_favorite_x)
                        WallpaperBeanCache.removeFavorite(context, wallpaperData)
                        WallpaperBeanCache.saveFavorite(context, wallpaperData.title, false)
                    } else {
                        binding.favorite.setImageResource(R.drawable.ic_favorite_x_selected)
                        WallpaperBeanCache.addFavorite(context, wallpaperData)
                        WallpaperBeanCache.saveFavorite(context, wallpaperData.title, true)
                    }
                    wallpaperData.isFavorite = !wallpaperData.isFavorite
                }
            }
        }
    }

    /**
     * The holder keeps the generic binding, so onBindViewHolder casts it back to
     * WallpaperItemBinding.
     */
    class BindingViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
