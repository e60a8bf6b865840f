/*
 * Shows one store theme passed in as a serialized ThemeDataBean: a horizontal, page-snapping strip
 * of its preview images, its name, size and like count, a favorite toggle, a download or preview
 * button, and a two-column grid of up to ten recommended themes. onCreate reads the bean and wires
 * every view. initThemeData builds the recommendations off the main thread from the theme config
 * JSON and hands them to RecommendAdapter on the main thread. The apply button drives
 * DownloadTask, which streams the zip to disk while updating the button's progress and then starts
 * UnzipTask. Favorite and like-count changes are written through ThemeStoreHelper.
 */
package com.welrovan.theme.store

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.binding.RecommendItemBinding
import com.welrovan.theme.binding.ThemeDetailBinding
import com.welrovan.theme.binding.ThemePreviewItemBinding
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.config.ThemeConfigService
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.UnzipTask
import com.welrovan.theme.store.view.ThemeDetailHeaderBehavior
import com.liveeffectlib.views.DownloadProgressButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlin.math.min

class ThemeDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate by setContentView. The inner task and adapters read it, so none of them may
     * run before that point.
     */
    lateinit var binding: ThemeDetailBinding

    /**
     * Read from the "theme_data" extra in onCreate, and the cast fails if the extra is missing or
     * is not a ThemeDataBean. The favorite button changes its likeCount and isFavorite in place.
     */
    lateinit var dataBean: ThemeDataBean

    /**
     * The default item margin in whole pixels, truncated from the float dimension.
     * RecommendAdapter's decoration uses it as the offset on all four sides of every grid cell.
     */
    var spacing: Int = 0
        private set

    /**
     * Backing list for RecommendAdapter. It is only changed on the main thread, after the
     * background load has finished.
     */
    val recommendBeans = arrayListOf<ThemeDataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Lollipop and newer the status bar is drawn opaque with a fixed colour instead of
        // translucent. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(0xfffafafa.toInt())
        }

        spacing = this.resources.getDimension(R.dimen.default_item_margin).toInt()

        Utils.Helper.setupActivity(this)
        dataBean = intent.getSerializableExtra("theme_data") as ThemeDataBean

        binding = DataBindingUtil.setContentView(this, R.layout.theme_detail_layout)

        val previewAdapter = PreviewAdapter(this)
        binding.previewRecycler.adapter = previewAdapter
        binding.previewRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )

        // The preview strip gets CoordinatorLayout params copied from its current ones. This lets
        // ThemeDetailHeaderBehavior be attached while keeping the size and margins from the
        // layout.
        val coordinatorLp = CoordinatorLayout.LayoutParams(binding.previewRecycler.layoutParams)
        coordinatorLp.setBehavior(ThemeDetailHeaderBehavior(this, null))
        binding.previewRecycler.layoutParams = coordinatorLp

        // PagerSnapHelper makes a fling settle on one preview at a time.
        PagerSnapHelper().apply {
            attachToRecyclerView(binding.previewRecycler)
        }

        binding.previewRecycler.addItemDecoration(previewAdapter.getItemDecoration())

        binding.titleView.text = dataBean.themeName
        // zipSize is a Double read from the config, so a value of 3.5 shows as 3.5M.
        binding.sizeView.text = "${dataBean.zipSize}M"
        binding.likeCountView.text = dataBean.likeCount.toString()
        if (dataBean.isFavorite) {
            binding.favoriteButton.setImageResource(R.drawable.toutiao_like_pressed)
        } else {
            binding.favoriteButton.setImageResource(R.drawable.toutiao_like_normal)
        }

        // Toggles the favorite state. isFavorite is read at the start to choose the branch and
        // flipped only at the end, so the count change, icon, favorite list and stored status all
        // follow the old value. For example, a theme that is not a favorite with 20 likes becomes
        // a favorite with 21, saved under the theme name.
        binding.favoriteButton.setOnClickListener {
            if (dataBean.isFavorite) {
                dataBean.likeCount--
                binding.favoriteButton.setImageResource(R.drawable.toutiao_like_normal)
                ThemeStoreHelper.removeFavorite(this@ThemeDetailActivity, dataBean)
                ThemeStoreHelper.setFavoriteStatus(this@ThemeDetailActivity, dataBean.themeName, false)
            } else {
                dataBean.likeCount++
                binding.favoriteButton.setImageResource(R.drawable.toutiao_like_pressed)
                ThemeStoreHelper.addFavorite(this@ThemeDetailActivity, dataBean)
                ThemeStoreHelper.setFavoriteStatus(this@ThemeDetailActivity, dataBean.themeName, true)
            }

            ThemeStoreHelper.saveLikeCount(this@ThemeDetailActivity, dataBean.themeName, dataBean.likeCount)
            binding.likeCountView.text = dataBean.likeCount.toString()

            dataBean.isFavorite = !dataBean.isFavorite
        }

        val recommendAdapter = RecommendAdapter(this)
        binding.recommendRecycler.adapter = recommendAdapter
        binding.recommendRecycler.addItemDecoration(recommendAdapter.itemDecoration)
        binding.recommendRecycler.layoutManager = recommendAdapter.layoutManager

        // Recommendations are collected into a local list on the IO dispatcher and only copied
        // into recommendBeans on the main thread, so the adapter never sees a list that is still
        // being filled. invokeOnCompletion runs whether the job finished or failed, so a failed
        // load hands over whatever beans held at that point.
        val beans = arrayListOf<ThemeDataBean>()
        GlobalScope.launch(Dispatchers.IO) {
            initThemeData(beans)
        }.invokeOnCompletion {
            GlobalScope.launch(Dispatchers.Main) {
                recommendBeans.addAll(beans)
                recommendAdapter.notifyDataSetChanged()
            }
        }

        val unit = resources.getDimensionPixelOffset(R.dimen.ck_theme_detail_unit)
        val offset = unit + resources.getDimensionPixelOffset(R.dimen.ck_theme_detail_info_margin_top)

        // The preview strip's top padding is raised by the unit, the info block's top margin and
        // the info block's height, on top of the padding from the layout. This makes the previews
        // start below the area those dimensions describe.
        binding.previewRecycler.setPadding(binding.previewRecycler.paddingLeft,
            offset + resources.getDimensionPixelOffset(R.dimen.ck_theme_detail_info_height) + binding.previewRecycler.paddingTop,
            binding.previewRecycler.paddingRight,
            binding.previewRecycler.paddingBottom)

        // A theme already on disk shows the preview label instead of the download label from the
        // start.
        if (isDownloaded()) {
            binding.applyButton.setCurrentText(resources.getString(R.string.preview_button))
        }

        // The order of checks matters. A downloaded theme always opens ThemePreviewActivity.
        // Otherwise, a prime theme for a non-prime user opens the prime screen through an action
        // limited to this package, and falls back to downloading if no activity answers.
        // Otherwise, a download starts only from STATE_NORMAL, so taps during a running or
        // finished download do nothing.
        binding.applyButton.setOnClickListener {
            if (isDownloaded()) {
                val intent = Intent(this, ThemePreviewActivity::class.java)
                intent.putExtra("theme_data", dataBean)
                startActivity(intent)
                return@setOnClickListener
            }

            if (dataBean.isPrime && !KKStoreTabHostActivity.isPrimeUser(this)) {
                val intent = Intent("com.welrovan.PrimeActivity")
                intent.setPackage(packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    downloadTheme()
                    e.printStackTrace()
                }
                return@setOnClickListener
            }

            if (binding.applyButton.getState() != DownloadProgressButton.STATE_NORMAL) {
                return@setOnClickListener
            }

            downloadTheme()
        }
    }

    /**
     * Checks for imgFilePath joined directly with themeName. No separator is added, so imgFilePath
     * must already end with one.
     */
    fun isDownloaded(): Boolean {
        val file = File(dataBean.imgFilePath + dataBean.themeName)
        return file.exists()
    }

    /**
     * Runs DownloadTask on the shared thread pool rather than the default serial executor, so it
     * does not queue behind other AsyncTasks. With no network, only a toast is shown and the
     * button keeps its state.
     */
    fun downloadTheme() {
        if (com.liblauncher.util.NetworkUtils.isNetworkAvailable()) {
            val task = DownloadTask(dataBean.zipUrl, dataBean.imgFilePath, this)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Downloads zipUrl into the directory out, reports progress on applyButton, and unzips the
     * result under PathUtils.rootPath when done. The result is the number of bytes copied, 0 when
     * a complete file was already present, or null on any failure.
     */
    inner class DownloadTask(
        urlString: String?, out: String, private var context: Context
    ) : AsyncTask<Void, Int, Long>() {

        private val logTag = "DownLoaderTaskUtil"
        private lateinit var url: URL
        private lateinit var file: File
        private var downloadedBytes: Int = 0

        /**
         * The target file takes the last path segment of the URL, so a URL whose path ends in
         * /a.zip writes out/a.zip. If the URL cannot be parsed, url and file stay uninitialised
         * and the exception is only logged. doInBackground then fails inside its try block and
         * returns null.
         */
        init {
            val themeDir = File(PathUtils.rootPath)
            if (!themeDir.exists()) {
                val f = File(out)
                f.mkdir()
            }
            try {
                this.url = URL(urlString)
                this.file = File(out, File(this.url.file).name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Copies through 8 KiB buffered wrappers until read returns -1, and returns the byte
         * count. Both wrappers are closed in finally, which also closes the streams passed in. A
         * read or write error is logged and rethrown, so doInBackground sees it.
         */
        private fun copyStream(stream: InputStream, out: OutputStream): Int {
            val bufferSize = 8 * 1024
            val buf = ByteArray(bufferSize)
            var total = 0
            val inputStream = BufferedInputStream(stream, bufferSize)
            val outputStream = BufferedOutputStream(out, bufferSize)
            try {
                while (true) {
                    val amount = inputStream.read(buf, 0, bufferSize)
                    if (amount == -1) break
                    outputStream.write(buf, 0, amount)
                    total += amount
                }
                outputStream.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                try {
                    outputStream.close()
                    inputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return total
        }

        /**
         * Content length reported by the connection. It is -1 when the server sends none, and a
         * value of 0 makes onProgressUpdate do nothing.
         */
        private var totalLength: Int = 0

        override fun onPreExecute() {
            binding.applyButton.setState(DownloadProgressButton.STATE_DOWNLOADING)
        }

        /**
         * If a file of exactly the content length already exists, nothing is fetched and 0 is
         * returned; onPostExecute treats that as success and unzips it. The existing size is taken
         * from available() on a fresh stream. A short copy with a known length, or any exception,
         * returns null. With an unknown length of -1, whatever was copied is accepted.
         */
        override fun doInBackground(vararg params: Void): Long? {
            var bytesCopied: Long = 0
            try {
                val conn = this.url.openConnection() ?: return bytesCopied
                this.totalLength = conn.contentLength
                if (this.file.exists()) {
                    val len = if (this.file.exists()) {
                        val inputStream = FileInputStream(this.file)
                        val available = inputStream.available().toLong()
                        inputStream.close()
                        available
                    } else {
                        0L
                    }
                    // an existing file of the full length counts as already downloaded
                    if (len == this.totalLength.toLong()) {
                        return bytesCopied
                    }
                }
                val inputStream = conn.getInputStream()
                val outputStream = ProgressFileOutputStream(this.file)
                // onProgressUpdate only acts on single-value updates, so this two-value call does
                // not move the bar. Only the counts published by ProgressFileOutputStream do.
                this.publishProgress(0, this.totalLength / 1024)
                bytesCopied = copyStream(inputStream, outputStream).toLong()
                if (bytesCopied != totalLength.toLong() && totalLength != -1) {
                    Log.e(logTag, "Download incomplete bytesCopied=$bytesCopied, length$totalLength")
                    return null
                }
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            return bytesCopied
        }

        /**
         * Turns the cumulative byte count into a percentage, using integer division for the bar
         * and float division for the text. For example, 512000 of 1024000 bytes gives 50.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            if (values.size != 1 || totalLength == 0) {
                return
            }

            binding.applyButton.setProgress(values[0]!! * 100 / totalLength)

            binding.applyButton.setProgressText("", values[0]!! * 100f / totalLength)
        }

        /**
         * A null result resets the button so the user can try again. Any other result marks it
         * done and, unless the task was cancelled, unzips into rootPath plus the file name up to
         * its first dot. So a.zip goes to rootPath + "a/", with no separator added after rootPath.
         */
        override fun onPostExecute(result: Long?) {
            if (result == null) {
                binding.applyButton.setState(DownloadProgressButton.STATE_NORMAL)
                binding.applyButton.setCurrentText(resources.getString(R.string.theme_detail_download))
                return
            }
            binding.applyButton.setProgress(100)
            binding.applyButton.setState(DownloadProgressButton.STATE_DONE)
            binding.applyButton.setCurrentText(resources.getString(R.string.preview_button))
            if (!this.isCancelled) {
                val path = this.file.path
                val fileName = this.file.name
                val to = PathUtils.rootPath + fileName.split(".")[0] + "/"
                UnzipTask(path, to, context).execute()
            }
        }

        /**
         * Adds every write to downloadedBytes and publishes the running total. Behind the buffered
         * stream in copyStream, updates therefore arrive about once per buffered chunk of up to 8
         * KiB.
         */
        private inner class ProgressFileOutputStream @Throws(FileNotFoundException::class)
        constructor(file: File) : FileOutputStream(file) {
            @Throws(IOException::class)
            override fun write(buffer: ByteArray, byteOffset: Int, byteCount: Int) {
                super.write(buffer, byteOffset, byteCount)
                downloadedBytes += byteCount
                publishProgress(downloadedBytes)
            }
        }
    }

    /**
     * Lists every preview except the first, each at a fixed item size and spaced by the decoration
     * below.
     */
    inner class PreviewAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val itemWidth: Int = context.resources.getDimension(R.dimen.theme_store_preview_item_width).toInt()
        private val itemHeight: Int = context.resources.getDimension(R.dimen.theme_store_preview_item_height).toInt()
        private val innerSpacing: Int = context.resources.getDimension(R.dimen.theme_store_preview_item_spacing).toInt()
        private val edgeSpacing: Int = context.resources
            .getDimension(R.dimen.theme_store_preview_item_begin_end_spacing).toInt()
        /**
         * The first item gets the edge spacing on its left and the last item gets it on its right.
         * All other sides use the inner spacing, so the row is wider only at its ends. With a
         * single item only the first branch applies, so its right side gets the inner spacing.
         */
        private val decoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View,
                parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                if (position == 0) {
                    outRect.left = getEdgeSpacing()
                    outRect.right = getInnerSpacing()
                } else if (position == itemCount - 1) {
                    outRect.right = getEdgeSpacing()
                    outRect.left = getInnerSpacing()
                } else {
                    outRect.left = getInnerSpacing()
                    outRect.right = getInnerSpacing()
                }
                outRect.top = getInnerSpacing()
                outRect.bottom = getInnerSpacing()
            }
        }

        fun getInnerSpacing(): Int {
            return innerSpacing
        }

        fun getEdgeSpacing(): Int {
            return edgeSpacing
        }

        fun getItemDecoration(): RecyclerView.ItemDecoration {
            return decoration
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding: ThemePreviewItemBinding = DataBindingUtil.inflate(
                LayoutInflater.from(this@ThemeDetailActivity),
                R.layout.theme_preview_item, parent, false
            )
            return PreviewViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as PreviewViewHolder
            // the first preview is not shown in this list
            val previewItem = dataBean.previews[position + 1]
            // Reuses the inflated root's layout params when present and forces the fixed width and
            // height onto them, so every page has the same size whatever the layout file says.
            var layoutParams = viewHolder.binding.root.layoutParams
            if (layoutParams == null) {
                layoutParams = RecyclerView.LayoutParams(itemWidth, itemHeight)
            } else {
                layoutParams.width = itemWidth
                layoutParams.height = itemHeight
            }

            viewHolder.binding.root.layoutParams = layoutParams

            ImageLoader.with(this@ThemeDetailActivity).load(previewItem).into(viewHolder.binding.image, null)
        }

        /**
         * One less than the number of previews, matching the position + 1 offset in
         * onBindViewHolder. For example, 4 previews give 3 items showing indices 1 to 3.
         */
        override fun getItemCount(): Int {
            return dataBean.previews.size - 1
        }
    }

    class PreviewViewHolder(val binding: ThemePreviewItemBinding)
        : RecyclerView.ViewHolder(binding.root)

    /**
     * Two-column grid of recommended themes, each showing an image, prime badge, like count,
     * favorite toggle and name. Tapping a card opens another detail screen for that theme.
     */
    inner class RecommendAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val layoutManager = GridLayoutManager(context, 2)
        val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View,
                parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.set(spacing, spacing, spacing, spacing)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding: RecommendItemBinding = DataBindingUtil.inflate(
                LayoutInflater.from(context), R.layout.theme_list_item, parent, false)
            return RecommendViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val viewHolder = holder as RecommendViewHolder
            val binding = viewHolder.binding as RecommendItemBinding
            val themeDataBean = recommendBeans[position]

            themeDataBean.previewUrl?.let { url ->
                val builder = ImageLoader.with(context).load(url)
                builder.placeholder(R.drawable.theme_store_item_palceholder)
                builder.into(binding.image, null)
            }

            if (themeDataBean.isPrime) {
                binding.primeBadge.visibility = View.VISIBLE
            } else {
                binding.primeBadge.visibility = View.GONE
            }

            // The stored count falls back to the bean's server count when none is saved. With a
            // server count of 20, a stored 21 is shown as is, while a stored 23 or 19 is
            // overwritten with 20.
            var likeCount = ThemeStoreHelper.getLikeCount(context, themeDataBean.themeName, themeDataBean.likeCount)
            val serverCount = themeDataBean.likeCount
            // the stored count may only equal the server count or exceed it by one; otherwise reset it
            if (likeCount - serverCount != 0 && likeCount - serverCount != 1) {
                ThemeStoreHelper.saveLikeCount(context, themeDataBean.themeName, serverCount)
                likeCount = serverCount
            }

            binding.likeCount.text = likeCount.toString()

            // Favorite state is read from ThemeStoreHelper rather than from the bean's isFavorite,
            // so each bind reflects the stored status.
            binding.favoriteIcon.isSelected =
                ThemeStoreHelper.isFavorite(context, themeDataBean.themeName)
            binding.favoriteIcon.setImageResource(
                if (ThemeStoreHelper.isFavorite(context, themeDataBean.themeName)) {
                    R.drawable.toutiao_like_pressed
                } else {
                    R.drawable.toutiao_like_normal
                }
            )
            binding.nameText.text = themeDataBean.themeName
            // Chooses the branch from the stored favorite state. It adjusts the bean's likeCount
            // by one, saves it, updates the icon and records the new status. The scale animation
            // plays either way, and only adding a favorite logs the theme_click_favorite event.
            binding.favoriteArea.setOnClickListener {
                if (!ThemeStoreHelper.isFavorite(context, themeDataBean.themeName)) {
                    themeDataBean.likeCount = themeDataBean.likeCount + 1
                    binding.likeCount.text = themeDataBean.likeCount.toString()
                    ThemeStoreHelper.addFavorite(context, themeDataBean)
                    ThemeStoreHelper.saveLikeCount(context, themeDataBean.themeName, themeDataBean.likeCount)
                    binding.favoriteIcon.setImageResource(R.drawable.toutiao_like_pressed)
                    themeDataBean.isFavorite = true

                    Utils.Helper.logEvent(context,
                        "theme_click_favorite")

                    ThemeStoreHelper.setFavoriteStatus(context, themeDataBean.themeName, true)
                } else {
                    ThemeStoreHelper.removeFavorite(context, themeDataBean)
                    themeDataBean.likeCount = themeDataBean.likeCount - 1
                    binding.likeCount.text = themeDataBean.likeCount.toString()
                    ThemeStoreHelper.saveLikeCount(context, themeDataBean.themeName, themeDataBean.likeCount)
                    themeDataBean.isFavorite = false
                    binding.favoriteIcon.setImageResource(R.drawable.toutiao_like_normal)

                    ThemeStoreHelper.setFavoriteStatus(context, themeDataBean.themeName, false)
                }
                binding.favoriteIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.favorite_icon_scale))
            }

            // Opens a new detail screen through start, which adds FLAG_ACTIVITY_NEW_TASK.
            binding.root.setOnClickListener {
                ThemeDetailActivity.start(context, themeDataBean)
            }
        }

        override fun getItemCount(): Int {
            return recommendBeans.size
        }
    }

    class RecommendViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Builds up to ten recommendations from the theme config JSON, skipping the current theme and
     * any theme whose files are already on disk. Themes sharing at least one tag or category with
     * the current theme (Latest is ignored) come first in random order, and the rest are shuffled
     * to fill the remaining slots. For example, 4 matching and 12 other themes give the 4 matches
     * plus 6 random others. Because it runs on a background thread, it writes only to the list
     * passed in.
     */
    private fun initThemeData(recommendBeans: ArrayList<ThemeDataBean>){
        recommendBeans.clear()
        /**
         * A null config, or one without a themes array, leaves the list empty.
         */
        val config = ThemeConfigService.getThemeConfig()
        val tags = ArrayList<String>()
        for (tag in dataBean.tagCategory) {
            if (tag == "Latest") continue
            tags.add(tag)
        }
        val tagInList = ArrayList<ThemeDataBean>()
        val tagNotInList = ArrayList<ThemeDataBean>()
        if (config != null) {
            val obj = JSONObject(config)
            val array = obj.optJSONArray("themes")
            if (array != null) {
                val size = array.length()
                if (size > 0) {
                    for (i in 0 until size) {
                        // Each entry must be a JSON object; otherwise the cast throws and ends the
                        // whole load.
                        val jsonObject = array.get(i) as JSONObject
                        val themeBean = ThemeDataBean()

                        themeBean.themeName = jsonObject.optString("theme_name")

                        if (TextUtils.equals(themeBean.themeName, dataBean.themeName)) continue

                        themeBean.imgFilePath = PathUtils.rootPath
                        themeBean.themeId = jsonObject.optInt("theme_id")
                        themeBean.likeCount = jsonObject.optInt("theme_like")
                        themeBean.zipSize = jsonObject.optDouble("zip_size")
                        // Only a prime_tag of exactly 1 marks the theme as prime, and a missing
                        // key reads as 0.
                        themeBean.isPrime = jsonObject.optInt("prime_tag") == 1
                        val previewArray = jsonObject.optJSONArray("theme_preview")
                        if (previewArray != null) {
                            for (k in 0 until previewArray.length()) {
                                // Each preview path goes through resolveUrl, and the first
                                // resolved one becomes the card image.
                                val url = ThemeStoreHelper.resolveUrl(previewArray.getString(k))
                                themeBean.previews.add(url)
                            }
                        }
                        if (Utils.Helper.isNotEmpty(themeBean.previews)) {
                            themeBean.previewUrl = themeBean.previews[0]
                        }

                        val tagsArray = jsonObject.optJSONArray("tag_category")
                        if (tagsArray != null) {
                            for (i in 0 until tagsArray.length()) {
                                val tag = tagsArray[i] as String
                                themeBean.tagCategory.add(tag)
                            }
                        }

                        // Both tag_category and category_name feed tagCategory, so either can
                        // match the current theme's tags. The first category name also becomes
                        // categoryName.
                        val categoryArray = jsonObject.optJSONArray("category_name")
                        if (categoryArray != null) {
                            for (i in 0 until categoryArray.length()) {
                                val category = categoryArray[i] as String
                                themeBean.tagCategory.add(category)
                                if (i == 0) themeBean.categoryName = category
                            }
                        }

                        themeBean.zipUrl = ThemeStoreHelper.resolveUrl(jsonObject.optString("zip_url"))
                        themeBean.isDownloadable = true
                        themeBean.themePackageName = "com.welrovan.theme.${themeBean.themeName}"

                        // skip themes already on disk; substring(19) drops the "com.welrovan.theme." prefix
                        if (File(themeBean.imgFilePath + themeBean.themePackageName.substring(19)).exists()) continue

                        if (themeBean.tagCategory.any { tags.contains(it) }) {
                            tagInList.add(themeBean)
                        } else {
                            tagNotInList.add(themeBean)
                        }
                    }
                }

                tagInList.shuffle()
                // min keeps the subList end within bounds when fewer than ten themes match, and
                // addAll copies the elements out of the view.
                recommendBeans.addAll(tagInList.subList(0, min(10, tagInList.size)))
                if (recommendBeans.size < 10) {
                    tagNotInList.shuffle()
                    recommendBeans.addAll(tagNotInList.subList(0, min(10 - recommendBeans.size, tagNotInList.size)))
                }
            }
        }


    }

    companion object {
        @JvmStatic
        fun start(context: Context, bean: ThemeDataBean) {
            val intent = Intent(context, ThemeDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val bundle = Bundle()
            bundle.putSerializable("theme_data", bean)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
