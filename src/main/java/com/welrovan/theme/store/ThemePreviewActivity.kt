/*
 * Previews the theme passed in the intent as a ThemeDataBean. It shows the theme's wallpaper, a
 * like toggle that is saved through ThemeStoreHelper, a button that opens the config screen, and
 * an apply button. Apply saves the choice, sends two broadcasts to this app's own package and sets
 * the wallpaper on the IO dispatcher. The icon grid reads the companion themeList, which is filled
 * with store items and then installed apps. Themed icons are built in the background, and the
 * adapter is refreshed when they are done. onDestroy cancels the coroutine scope and empties the
 * shared list.
 */
package com.welrovan.theme.store

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.binding.ThemePreviewItemBinding
import com.welrovan.theme.binding.ThemePreviewLayoutBinding
import com.welrovan.theme.store.beans.StoreItem
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.util.DisplayUtils
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.ThemeIconLoader
import com.welrovan.theme.store.util.WallpaperUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThemePreviewActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    lateinit var binding: ThemePreviewLayoutBinding
    lateinit var bean: ThemeDataBean
    lateinit var fileRoot: File
    lateinit var dm: DisplayMetrics

    lateinit var adapter: PreviewAdapter
    lateinit var themeUtil: ThemeIconLoader

    companion object {
        val themeList = ArrayList<StoreItem>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = -0x50506
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        binding = DataBindingUtil.setContentView(this, R.layout.theme_preview_layout)
        // Pads the top bar by the status bar height so its content sits below the status bar.
        binding.topBar.setPadding(binding.topBar.paddingLeft, DisplayUtils.getStatusBarHeight(this), binding.topBar.paddingRight, binding.topBar.paddingBottom)
        // The extra must hold a ThemeDataBean, or this cast throws.
        bean = intent.getSerializableExtra("theme_data") as ThemeDataBean
        // Looks in the app's theme root first. If that folder is missing and external storage is
        // allowed, it switches to the .ThemePlay folder on external storage without checking that
        // this folder exists, so later code checks fileRoot.exists() again.
        fileRoot = File(PathUtils.rootPath, bean.themeName)
        if (!fileRoot.exists() && !DisplayUtils.disableExternalStorage) {
            val external = Environment.getExternalStorageDirectory()
            if (external != null) {
                fileRoot = File(external.path + "/.ThemePlay/", bean.themeName)
            }
        }
        dm = resources.displayMetrics

        binding.backButton.setOnClickListener { finish() }
        binding.themeName.text = bean.themeName
        binding.likeCount.text = bean.likeCount.toString()
        binding.likeButton.setImageResource(if (bean.isFavorite) R.drawable.ic_action_archive_red else R.drawable.ic_action_archive_gray)
        // Flips the favorite flag and moves the like count up or down by one. After the branch,
        // both values are saved and the shown count is refreshed.
        binding.likeButton.setOnClickListener {
            bean.isFavorite = !bean.isFavorite
            if (bean.isFavorite) {
                bean.likeCount++
                binding.likeButton.setImageResource(R.drawable.ic_action_archive_red)
                ThemeStoreHelper.addFavorite(this, bean)
            } else {
                bean.likeCount--
                binding.likeButton.setImageResource(R.drawable.ic_action_archive_gray)
                ThemeStoreHelper.removeFavorite(this, bean)

            }
            ThemeStoreHelper.saveLikeCount(this, bean.themeName, bean.likeCount)
            ThemeStoreHelper.setFavoriteStatus(this, bean.themeName, bean.isFavorite)
            binding.likeCount.text = bean.likeCount.toString()
        }
        binding.configButton.setOnClickListener {
            startActivity(Intent(this, ThemePreviewConfigActivity::class.java).putExtra("theme_data", bean))
        }
        binding.applyButton.setOnClickListener {
            // The theme package and name are saved before the broadcasts go out. Setting the
            // package on each intent limits delivery to this app.
            ThemeStoreHelper.saveAppliedThemePackage(this, bean.themePackageName)
            ThemeStoreHelper.saveAppliedThemeName(this, bean.themeName)

            val intent = Intent("action_download_and_apply_theme")
            intent.putExtra("extra_theme_package_name", bean.themePackageName)
            intent.`package` = packageName
            sendBroadcast(intent)

            val themeIntent = Intent("${packageName}.ACTION_APPLY_THEME")
            themeIntent.putExtra("EXTRA_THEME_FILE_NAME", bean.themeName)
            themeIntent.putExtra("EXTRA_THEME_PKG", bean.themePackageName)
            themeIntent.putExtra("EXTRA_THEME_NAME", bean.themeName)
            themeIntent.`package` = packageName
            sendBroadcast(themeIntent)

            Utils.Helper.logEvent(applicationContext, "theme_click_apply")

            // Trims characters at or below a space from both ends before the name is used in the
            // wallpaper paths.
            val themeName = bean.themeName.trim { it <= ' ' }
            val wallpaperPath = PathUtils.rootPath + themeName + "/wallpaper.jpg"
            if (PathUtils.fileExists(wallpaperPath)) {
                applyWallpaper(wallpaperPath)
            } else {
                // Falls back to wallpaper.jpg under external .ThemePlay. Any exception here is
                // swallowed, so the toast still shows when no wallpaper is found.
                try {
                    val wallpaperPath2 = Environment.getExternalStorageDirectory().toString() + "/.ThemePlay/" + themeName + "/wallpaper.jpg"
                    if (PathUtils.fileExists(wallpaperPath2)) {
                        applyWallpaper(wallpaperPath2)
                    }
                } catch (e: Exception) {
                }
            }
            // Shows right away, before the wallpaper job started above has finished.
            Toast.makeText(this, "Theme applied, go back to desktop to use", Toast.LENGTH_SHORT).show()

        }

        if (fileRoot.exists()) {
            // The preview prefers wallpaper.jpg and falls back to wallpaper.png. Applying the
            // theme only ever uses the .jpg file.
            var wallpaper = File(fileRoot, "wallpaper.jpg")
            if (!wallpaper.exists()) {
                wallpaper = File(fileRoot, "wallpaper.png")
            }
            if (wallpaper.exists()) {
                binding.wallpaperPreview.setImageBitmap(BitmapFactory.decodeFile(wallpaper.path))
            }
        }

        // The adapter owns the layout manager and the row decoration, so both are taken from it.
        adapter = PreviewAdapter(this)
        binding.iconList.adapter = adapter
        binding.iconList.layoutManager = adapter.layoutManager
        binding.iconList.addItemDecoration(adapter.itemDecoration)

        // Store items go into the shared companion list, which outlives this activity. That is why
        // onDestroy clears it.
        val content = SimpleStoreActivity.getStoreItems()
        if (content != null) {
            themeList.addAll(content)
        }
        themeUtil = ThemeIconLoader(this, true)

        // Fill the preview up to 12 items and give each one the theme's icon. The shared list is
        // changed only on the main thread; the icons are made for a copy of it.
        val count = themeList.size
        // Top the list up to 12 items, e.g. 5 store items adds 7 app items; 12 or more add none.
        // Items with no icon get no themed icon, and the adapter then shows the plain icon.
        launch(Dispatchers.IO) {
            val apps = DisplayUtils.loadAppItems(this@ThemePreviewActivity, 12 - count)
            // Changes the list and notifies the adapter on the main thread, then returns a
            // snapshot copy. The copy holds the same StoreItem objects, so the themed icons set
            // below show up in the adapter.
            val items = withContext(Dispatchers.Main) {
                themeList.addAll(apps)
                adapter.notifyDataSetChanged()
                ArrayList(themeList)
            }
            // The theme must be loaded before getIconDrawable is called for any item.
            themeUtil.loadTheme(this@ThemePreviewActivity, bean.themeName)
            items.forEach {
                val bmp = it.icon ?: return@forEach
                // Wraps the bitmap as a drawable so the loader can theme it, then turns the result
                // back into a bitmap that is stored on the item.
                it.themedIcon = DisplayUtils.toBitmap(themeUtil.getIconDrawable(this@ThemePreviewActivity, BitmapDrawable(bmp), it.label, it.componentName), this@ThemePreviewActivity)
            }
        }.invokeOnCompletion {
            // This runs whether the job finished, failed or was cancelled. Any failure is only
            // printed.
            it?.printStackTrace()
            // Refreshes the grid after the themed icons are set, so the rows bind themedIcon.
            async(Dispatchers.Main) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine started in this MainScope, including pending icon and wallpaper
        // jobs.
        cancel()
        // Empties the shared list so the next preview does not start with this theme's items.
        themeList.clear()
    }

    /**
     * Does nothing unless both the theme folder and the file exist and the bitmap decodes.
     * Otherwise it crops the image to the suggested size, sets it as the wallpaper, then saves the
     * per-file and general suggested dimensions.
     */
    private fun applyWallpaper(imagePath: String) {
        launch(Dispatchers.IO) {
            if (fileRoot.exists()) {
                val file = File(imagePath)
                if (file.exists()) {
                    val bitmap = Utils.decodeBitmap(imagePath)
                    bitmap?.let {
                        val resource = resources
                        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        val option = WallpaperUtils.getWallpaperSuggest(resource, windowManager)
                        val wallpaper = WallpaperUtils.cropWallpaperBitmap(bitmap, option, null)

                        WallpaperUtils.realSetWallpaper(this@ThemePreviewActivity, wallpaper, option)
                        WallpaperUtils.saveSpecialSuggestWallpaperDimension(this@ThemePreviewActivity, file.path, option)
                        WallpaperUtils.saveSuggestWallpaperDimension(this@ThemePreviewActivity)
                    }
                }
            }
        }
    }

    inner class PreviewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Uses 4 columns with reverseLayout set to true, so the first items are placed at the
         * bottom of the grid.
         */
        val layoutManager = GridLayoutManager(context, 4, LinearLayout.VERTICAL, true)
        val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                parent.run {
                    val position = getChildLayoutPosition(view)
                    // Adds a bottom gap of one tenth of the screen width, for example 108 px on a
                    // 1080 px screen, only below positions 4 to 7, which is the second row in
                    // adapter order.
                    val rowSpacing = (dm.widthPixels * .1).toInt()
                    if (position in 4..7) {
                        outRect.set(0, 0, 0, rowSpacing)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = DataBindingUtil.inflate<ThemePreviewItemBinding>(LayoutInflater.from(context), R.layout.theme_preview_item, parent, false)
            return PreviewViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as PreviewViewHolder
            holder.itemView.layoutParams.run {
                // Makes each cell a square of 90% of the screen width split over 4 columns, for
                // example 1080 × 0.9 / 4 = 243 px.
                this.width = (dm.widthPixels * .9 / 4).toInt()
                this.height = width
                holder.itemView.layoutParams = this
            }
            holder.binding.title.text = themeList[position].label
            // Shows the themed icon once it exists, and the plain icon until then.
            holder.binding.icon.setImageBitmap(if (themeList[position].themedIcon != null) themeList[position].themedIcon else themeList[position].icon)
        }

        override fun getItemCount(): Int {
            return themeList.size
        }

    }

    class PreviewViewHolder(val binding: ThemePreviewItemBinding) : RecyclerView.ViewHolder(binding.root)

}
