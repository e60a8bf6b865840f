/*
 * The themes tab. It parses the raw config held by ThemeConfigService into ThemeDataBean objects,
 * then merges in the like counts and favourite flags stored on the device before showing them. A
 * new config reloads the grid through ThemeConfigService.listeners. Tapping an item opens
 * ThemeDetailActivity for that bean.
 */
package com.welrovan.theme.store.fragment

import android.view.View
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.ThemeDetailActivity
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.config.ThemeConfigService
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.PathUtils
import org.json.JSONObject

class ThemeFragment : StoreListFragment<ThemeDataBean>() {
    override val listeners: MutableList<Runnable> get() = ThemeConfigService.listeners

    override fun loadItems() = parseThemes(ThemeConfigService.getThemeConfig()).onEach { bean ->
        val ctx = requireContext()
        val stored = ThemeStoreHelper.getLikeCount(ctx, bean.themeName, bean.likeCount)
        // the stored count may only equal the store's count or exceed it by one; otherwise reset it
        if (stored - bean.likeCount == 0 || stored - bean.likeCount == 1) bean.likeCount = stored
        else ThemeStoreHelper.saveLikeCount(ctx, bean.themeName, bean.likeCount)
        bean.isFavorite = ThemeStoreHelper.isFavorite(ctx, bean.themeName)
    }

    /** Back from a theme's detail: the beans take up the likes stored there. */
    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun bind(holder: ItemHolder, item: ThemeDataBean) {
        val ctx = holder.itemView.context
        holder.title.text = item.themeName
        holder.count.text = item.likeCount.toString()
        // Holders are reused, so this clears the image first. Without it, a recycled cell would
        // keep the previous theme's preview while the new one loads, or for good when there is no
        // preview URL.
        holder.image.setImageDrawable(null)
        if (!item.previewUrl.isNullOrEmpty()) {
            ImageLoader.with(ctx).load(item.previewUrl).into(holder.image)
        }
    }

    override fun onItemClick(view: View, item: ThemeDataBean) {
        ThemeDetailActivity.start(view.context, item)
    }

    companion object {
        @JvmStatic
        fun parseThemes(json: String?): List<ThemeDataBean> {
            // A null config, unparseable JSON or a missing "themes" array each give an empty list
            // instead of an exception.
            val array = json?.let { runCatching { JSONObject(it) }.getOrNull() }?.optJSONArray("themes") ?: return emptyList()
            return (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                ThemeDataBean().apply {
                    themeName = obj.optString("theme_name")
                    imgFilePath = PathUtils.rootPath
                    themeId = obj.optInt("theme_id")
                    likeCount = obj.optInt("theme_like")
                    // A missing zip_size becomes NaN, because that is optDouble's default.
                    zipSize = obj.optDouble("zip_size")
                    isPrime = obj.optInt("prime_tag") == 1
                    obj.optJSONArray("theme_preview")?.let { a ->
                        for (k in 0 until a.length()) previews.add(ThemeStoreHelper.resolveUrl(a.getString(k)))
                    }
                    // The first resolved preview, or null when there are none.
                    previewUrl = previews.firstOrNull()
                    obj.optJSONArray("tag_category")?.let { a ->
                        for (k in 0 until a.length()) tagCategory.add(a.getString(k))
                    }
                    // category_name entries are appended to tagCategory after the tag_category
                    // ones, and the first of them becomes categoryName.
                    obj.optJSONArray("category_name")?.let { a ->
                        for (k in 0 until a.length()) tagCategory.add(a.getString(k))
                        if (a.length() > 0) categoryName = a.getString(0)
                    }
                    zipUrl = ThemeStoreHelper.resolveUrl(obj.optString("zip_url"))
                    isDownloadable = true
                    // A fixed prefix plus the theme name. An empty theme_name leaves just the
                    // prefix ending in a dot.
                    themePackageName = "com.welrovan.theme.$themeName"
                }
            }
        }
    }
}
