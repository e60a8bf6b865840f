/*
 * Shows a wallpaper detail screen in which a horizontal header list of previews stays in step with
 * two ViewPager2 pagers: one holds detail pages and one holds download buttons. onCreate builds
 * the bean list from the intent extra plus cached beans, then wires the adapters, a snap helper
 * and the CoordinatorLayout behaviors. As the header scrolls, computePageOffset scales each
 * preview and reports the first visible position and a scroll fraction. The scroll listener turns
 * that into fake drags of both pagers and calls selectPage near a page boundary. The bottom
 * pager's page callback records scrollOffset, which the next header scroll reads back.
 */
package com.welrovan.theme.store

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.welrovan.theme.binding.WallpaperDetailBinding
import com.welrovan.theme.store.adapter.BottomDetailAdapter
import com.welrovan.theme.store.adapter.DownloadAdapter
import com.welrovan.theme.store.adapter.WallpaperPreviewAdapter
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.progress.ImageLoader
import com.welrovan.theme.store.util.WallpaperBeanCache
import com.welrovan.theme.store.view.ItemOffsetDecoration
import com.welrovan.theme.store.view.WallpaperDetailPositionBehavior
import com.welrovan.theme.store.view.WallpaperDetailScrollBehavior
import com.welrovan.theme.store.view.WallpaperPreviewItemView
import com.liveeffectlib.views.DownloadProgressButton
import com.model.creative.cropper.util.logError
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the click listener for both the preview adapter and the download adapter, so taps in
 * either list end up in the download and set logic here.
 */
class WallpaperDetailPagerActivity : AppCompatActivity(), WallpaperPreviewAdapter.OnPreviewClickListener,
    DownloadAdapter.OnDownloadClickListener {
    lateinit var wpHeaderPreviewAdapter: WallpaperPreviewAdapter
    lateinit var wpHeaderLayoutManager: LinearLayoutManager
    /**
     * Stays null until onCreate creates it, and computePageOffset returns null while it is null.
     */
    private var orientationHelper: OrientationHelper? = null
    /**
     * Absolute pixel offset of the bottom pager, computed as position * widthPixels +
     * positionOffsetPixels; on a 1080px-wide screen, page 1 scrolled 200px gives 1280.
     */
    var scrollOffset = 0
    lateinit var dm: DisplayMetrics
    /**
     * Shared by the header adapter, the bottom page bundles and the download adapter, so one index
     * means the same wallpaper in all three.
     */
    lateinit var beans: ArrayList<WallpaperBean>
    /**
     * Copy of WallpaperBeanCache.beans, taken once in onCreate.
     */
    private val cachedBeans = ArrayList<WallpaperBean>()
    lateinit var binding: WallpaperDetailBinding
    lateinit var bottomDetailAdapter: BottomDetailAdapter
    val handler = Handler(Looper.getMainLooper())
    lateinit var wallpaperDetailPositionBehavior: WallpaperDetailPositionBehavior
    lateinit var wallpaperDetailScrollBehavior: WallpaperDetailScrollBehavior
    /**
     * Read only by computePageOffset, where the end-of-list corrections apply just while it is
     * false.
     */
    private var firstLaunch = true

    /**
     * A preview already marked downloaded opens WallpaperSetActivity; otherwise the image is
     * fetched in place with the item's own progress overlay.
     */
    override fun onPreviewClick(i: Int, item: WallpaperPreviewItemView) {
        if (item.isDownloaded) {
            WallpaperSetActivity.start(this, item.bean)
        } else {
            item.binding.progressLayout.visibility = View.VISIBLE
            val bean = item.bean!!
            ImageLoader.download(this, bean.url, object : ImageLoader.Callback {
                override fun onFail(path: String?) {
                }

                override fun onProgress(progress: Int) {
                    // The progress bar is updated through runOnUiThread because it is a view
                    // update.
                    runOnUiThread {
                        item.binding.downloadProgress.setProgress(progress)
                    }
                }

                override fun onStart() {
                    item.binding.downloadingText.visibility = View.VISIBLE
                }

                override fun onDownloadFinish(bitmap: Bitmap?, path: String?) {
                    // Saving runs on an IO coroutine in GlobalScope, so the write does not block
                    // the callback and is not cancelled with the activity.
                    GlobalScope.launch(Dispatchers.IO) {
                        WallpaperSetActivity.saveWallpaper(
                            bitmap,
                            item.bean!!.name
                        )
                    }
                    // After this flag is set, a later tap on the same preview opens the set screen
                    // instead of downloading again.
                    item.isDownloaded = true
                    runOnUiThread {
                        item.binding.previewImage.setImageBitmap(bitmap)
                        item.binding.downloadingText.visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * The download pager and the header share the beans order, so the header's view holder is
     * looked up at the same position to mirror progress and the downloaded state there.
     */
    override fun onDownloadClick(position: Int, progressButton: DownloadProgressButton) {
        val url = beans[position].url
        val viewHolder = binding.wpHeaderRecyclerView.findViewHolderForAdapterPosition(position)
                as WallpaperPreviewAdapter.PreviewViewHolder
        viewHolder.previewItemView?.let {
            if (it.isDownloaded) {
                WallpaperSetActivity.start(this, beans[position])
            } else {
                // The button switches to its downloading state before the request starts.
                progressButton.setState(DownloadProgressButton.STATE_DOWNLOADING)
                ImageLoader.download(this, url, object : ImageLoader.Callback {
                    override fun onFail(path: String?) {
                    }

                    override fun onProgress(progress: Int) {
                        runOnUiThread {
                            // The same progress value drives both the button text and the header
                            // preview's progress bar.
                            progressButton.setProgressText("", progress)
                            it.binding.downloadProgress.setProgress(progress)
                        }
                    }

                    override fun onStart() {
                        runOnUiThread {
                            viewHolder.previewItemView?.binding?.downloadingText?.visibility = View.VISIBLE
                        }
                    }

                    override fun onDownloadFinish(bitmap: Bitmap?, path: String?) {
                        GlobalScope.launch(Dispatchers.IO) {
                            WallpaperSetActivity.saveWallpaper(
                                bitmap,
                                beans[position].name
                            )
                        }
                        // Marking the preview downloaded makes both this button and a preview tap
                        // open the set screen next time.
                        viewHolder.previewItemView?.isDownloaded = true
                        runOnUiThread {
                            it.binding.previewImage.setImageBitmap(bitmap)
                            viewHolder.previewItemView?.binding?.downloadingText?.visibility = View.GONE
                            // The button reaches its done state only after the bitmap is shown in
                            // the header.
                            progressButton.setState(DownloadProgressButton.STATE_DONE)
                        }
                    }
                })
            }
        }
    }

    /**
     * Scales the header items by their distance to the center and returns the first
     * visible position together with its scroll fraction, or null when nothing to track.
     */
    fun computePageOffset(isLtr: Boolean): Pair<Int, Float>? {
        // With zero or one attached child there is nothing to compare against the centre.
        if (binding.wpHeaderRecyclerView.childCount <= 1) {
            return null
        }
        val snap = orientationHelper
        if (snap != null) {
            val start = snap.startAfterPadding
            // Horizontal centre of the list's content area in pixels; for example, start 0 and
            // totalSpace 1080 give 540.
            val middle = snap.totalSpace / 2 + start
            // A single item is reset to full scale, pivoted at its bottom centre, and reported as
            // position 1 with no offset.
            if (wpHeaderPreviewAdapter.itemCount == 1) {
                binding.wpHeaderRecyclerView.getChildAt(0).apply {
                    pivotX = wpHeaderPreviewAdapter.itemWidth.toFloat() / 2
                    pivotY = wpHeaderPreviewAdapter.itemHeight.toFloat()
                    scaleX = 1f
                    scaleY = 1f
                }
                return Pair(1, 0f)
            } else if (wpHeaderPreviewAdapter.itemCount == 2) {
                // With exactly two items the method reports nothing, so the scroll listener does
                // not move the pagers.
                return null
            } else {
                val firstVisiblePosition = wpHeaderLayoutManager.findFirstVisibleItemPosition()
                var range = 0f
                val dm = resources.displayMetrics
                val wpHeaderCount = binding.wpHeaderRecyclerView.childCount
                if (wpHeaderCount > 0) {
                    var i = 0
                    do {
                        val child = binding.wpHeaderRecyclerView.getChildAt(i)
                        val childStart = snap.getDecoratedStart(child).toFloat()
                        var childMiddle =
                            floor(snap.getDecoratedMeasurement(child) / 2.0f + childStart).toInt()
                        // Only the first attached child sets range; every child, including this
                        // one, is then scaled below.
                        if (i == 0) {
                            var padding: Float
                            // While item 0 is visible, range measures how far its centre sits
                            // between padding and endNRight. With itemWidth 600, itemMargin 20,
                            // edgePadding 40 and centerOffset 540: itemSpan is 620, endNRight is
                            // 330 and padding is 190, so a centre at 260 gives (260-190)/(330-190)
                            // = 0.5.
                            if (firstVisiblePosition == 0) {
                                val itemSpan = wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin
                                val endNRight = (wpHeaderPreviewAdapter.edgePadding + itemSpan) / 2.0f
                                padding = wpHeaderPreviewAdapter.centerOffset - wpHeaderPreviewAdapter.itemMargin - endNRight
                                if (isLtr) {
                                    val childMiddleF = childMiddle.toFloat()
                                    val distanceLtr = (childMiddleF - padding) * 1.0f
                                    range = distanceLtr / (endNRight - padding)
                                    // A centre left of padding gives a small negative range over
                                    // one item plus three margins; with the numbers above, a
                                    // centre at 150 gives -40/660, about -0.06.
                                    if (childMiddleF < padding) {
                                        range = distanceLtr / (wpHeaderPreviewAdapter.itemMargin * 3 + wpHeaderPreviewAdapter.itemWidth)
                                    } else if (!firstLaunch && firstVisiblePosition == wpHeaderPreviewAdapter.itemCount - 3
                                        && !(range > 0f)
                                    ) {
                                        range = 0f
                                    }
                                } else {
                                    // Right-to-left mirrors the same measure about the screen
                                    // width; with width 1080 and padding 190, endRtl is 890 and
                                    // the divisor is 1080-330-890 = -140, so a centre at 820 also
                                    // gives 0.5.
                                    val widthPixels = dm.widthPixels
                                    val endRtl = widthPixels - padding
                                    val childMiddleF = childMiddle.toFloat()
                                    range = (childMiddleF - endRtl) / (widthPixels - endNRight - endRtl)
                                    if (childMiddleF > endRtl) {
                                        range = (endRtl - childMiddleF) / (wpHeaderPreviewAdapter.itemMargin * 3 + wpHeaderPreviewAdapter.itemWidth)
                                    }
                                }
                            } else {
                                // Past item 0, padding is the centre of an item aligned after
                                // centerOffset; the integer halving drops an odd pixel. With the
                                // numbers above, padding is 520-320 = 200, so a centre at 370
                                // gives (370-200)/(540-200) = 0.5.
                                val halfWidth = dm.widthPixels / 2
                                padding = (wpHeaderPreviewAdapter.centerOffset - wpHeaderPreviewAdapter.itemMargin).toFloat() -
                                        (wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin * 2) / 2
                                // When only two children are attached at the second-to-last
                                // position, padding is moved to an item aligned against the far
                                // edge, past edgePadding and one margin.
                                if (binding.wpHeaderRecyclerView.childCount == 2 && !firstLaunch
                                    && firstVisiblePosition == wpHeaderPreviewAdapter.itemCount - 2
                                ) {
                                    val alignCenterRtl = dm.widthPixels - wpHeaderPreviewAdapter.edgePadding -
                                            wpHeaderPreviewAdapter.itemMargin - wpHeaderPreviewAdapter.itemWidth
                                    padding = (alignCenterRtl - (wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin * 2) / 2).toFloat()
                                }
                                // Right-to-left layouts measure padding from the opposite edge.
                                if (!isLtr) {
                                    padding = dm.widthPixels - padding
                                }
                                range = ((childMiddle - padding).toDouble() / (halfWidth - padding).toDouble()).toFloat()
                            }
                            // Near the end of the list a negative range is recomputed as the
                            // distance from padding times a ratio derived from the edge-aligned
                            // centre, divided by centerOffset minus itemMargin.
                            if (!firstLaunch && firstVisiblePosition == wpHeaderPreviewAdapter.itemCount - 3
                                && range < 0f
                            ) {
                                val alignCenterRtl = dm.widthPixels - wpHeaderPreviewAdapter.edgePadding -
                                        wpHeaderPreviewAdapter.itemMargin - wpHeaderPreviewAdapter.itemWidth
                                val lengthRtl = alignCenterRtl - (wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin * 2) / 2
                                val someWidthRtl =
                                    ((wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin * 2).toFloat() / 2 - lengthRtl) /
                                            (dm.widthPixels / 2 - lengthRtl) - 1.0f
                                range = Math.abs(childMiddle - padding) * someWidthRtl /
                                        (wpHeaderPreviewAdapter.centerOffset - wpHeaderPreviewAdapter.itemMargin)
                            }
                        }
                        // For the last item the centre is taken from its raw width rather than its
                        // decorated measurement, so its decoration does not shift the centre.
                        if (wpHeaderPreviewAdapter.itemCount == wpHeaderLayoutManager.getPosition(child) + 1) {
                            val right = snap.getDecoratedStart(child)
                            childMiddle = child.width / 2 + right
                        }
                        val distance = Math.abs(childMiddle - middle).toFloat()
                        // The scale runs from 0.9425 at half a list width or more from the centre
                        // up to 1 at the centre; with middle 540, a distance of 270 gives
                        // 0.5*0.0575+0.9425 = 0.97125. Item 0 is measured against half its own
                        // width instead.
                        val abFactor = when {
                            wpHeaderLayoutManager.getPosition(child) == 0 -> {
                                val pxMiddle = Math.abs(middle - snap.getDecoratedMeasurement(child) / 2)
                                val factor = 1.0f - Math.abs(distance - pxMiddle) / Math.abs(middle - pxMiddle)
                                factor * 0.0575f + 0.9425f
                            }
                            distance > middle -> 0.9425f
                            else -> (1.0f - distance / middle) * (1.0f - 0.9425f) + 0.9425f
                        }
                        var scaleValue = abFactor
                        // The two negated comparisons clamp the scale to [0.9425, 1] and also send
                        // a NaN factor to 0.9425.
                        if (!(0.9425f < scaleValue)) {
                            scaleValue = 0.9425f
                        }
                        if (!(1.0f > scaleValue)) {
                            scaleValue = 1.0f
                        }
                        child.scaleX = scaleValue
                        child.scaleY = scaleValue
                        // The pivot sits at the bottom centre, so items shrink towards their
                        // baseline rather than their middle.
                        child.pivotX = (wpHeaderPreviewAdapter.itemWidth / 2).toFloat()
                        child.pivotY = wpHeaderPreviewAdapter.itemHeight.toFloat()
                        i++
                    } while (i < wpHeaderCount)
                }
                // The fraction returned is the first child's range, paired with the first visible
                // adapter position.
                return Pair(firstVisiblePosition, range)
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Lollipop and later the status bar is drawn opaque in a light grey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = 0xFFFAFAFA.toInt()
        }
        Utils.setupWindow(this)

        binding = DataBindingUtil.setContentView(this, R.layout.layout_wallpaper_new_detail_activity)
        // The screen cannot work without the bean passed by start, so it closes at once when the
        // extra is missing.
        val currentBean = intent.extras?.get("extra_bean")
        if (null == currentBean) {
            finish()
            return
        } else {
            dm = resources.displayMetrics
            beans = ArrayList()
            // The opened wallpaper is always at index 0 of every list below.
            beans.add(currentBean as WallpaperBean)
            if (WallpaperBeanCache.beans.isNotEmpty()) {
                cachedBeans.addAll(WallpaperBeanCache.beans)
            }
            if (cachedBeans.isNotEmpty()) {
                // At most two cached beans are appended, so the list holds one to three items;
                // with exactly one cached bean it has two, a count for which computePageOffset
                // returns null.
                beans.addAll(cachedBeans.toList().subList(0, Math.min(2, cachedBeans.size)))
            }
            wpHeaderPreviewAdapter = WallpaperPreviewAdapter(this, beans).apply {
                onPreviewClickListener = this@WallpaperDetailPagerActivity
            }
            binding.wpHeaderRecyclerView.adapter = wpHeaderPreviewAdapter
            wpHeaderLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            binding.wpHeaderRecyclerView.layoutManager = wpHeaderLayoutManager
            // Used only for measuring children in computePageOffset.
            orientationHelper = OrientationHelper.createHorizontalHelper(binding.wpHeaderRecyclerView.layoutManager)
            // This does the actual snapping.
            val snapHelper = WallpaperDetailSnapHelper()
            snapHelper.attachToRecyclerView(binding.wpHeaderRecyclerView)
            // The decoration is added only when none exists, so item offsets are not applied
            // twice.
            if (binding.wpHeaderRecyclerView.itemDecorationCount == 0) {
                binding.wpHeaderRecyclerView.addItemDecoration(ItemOffsetDecoration(true))
            }
            // The bottom pager's first child is its inner RecyclerView, which needs overscroll
            // disabled separately.
            binding.wpHeaderRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            binding.bottomViewPager.overScrollMode = View.OVER_SCROLL_NEVER
            (binding.bottomViewPager.getChildAt(0) as? RecyclerView)
                ?.overScrollMode = View.OVER_SCROLL_NEVER

            // Extra top padding places the header below the app bar, the tab row and the card
            // padding.
            binding.wpHeaderRecyclerView.setPadding(
                binding.wpHeaderRecyclerView.paddingLeft,
                binding.wpHeaderRecyclerView.paddingTop +
                    resources.getDimensionPixelOffset(R.dimen.detail_appbar_height) +
                    resources.getDimensionPixelOffset(R.dimen.detail_tab_height) +
                    resources.getDimensionPixelOffset(R.dimen.cardview_view_padding),
                binding.wpHeaderRecyclerView.paddingRight,
                binding.wpHeaderRecyclerView.paddingBottom
            )

            // The scroll behavior holds the bottom pager through a WeakReference, so it does not
            // keep that view reachable.
            wallpaperDetailScrollBehavior = WallpaperDetailScrollBehavior(this, null).apply {
                viewPagerRef = WeakReference(binding.bottomViewPager)
            }
            binding.wpHeaderRecyclerView.layoutParams = CoordinatorLayout.LayoutParams(
                binding.wpHeaderRecyclerView.layoutParams
            ).apply {
                behavior = wallpaperDetailScrollBehavior
            }

            binding.bottomViewPager.layoutParams = CoordinatorLayout.LayoutParams(
                binding.bottomViewPager.layoutParams
            ).apply {
                // The bottom pager's height is the display height minus the app bar height.
                height = (getSystemService(WINDOW_SERVICE) as WindowManager)
                    .let {
                        val p = Point()
                        it.defaultDisplay.getSize(p)
                        p.y - resources.getDimensionPixelOffset(R.dimen.detail_appbar_height)
                    }
                wallpaperDetailPositionBehavior = WallpaperDetailPositionBehavior()
                behavior = wallpaperDetailPositionBehavior
            }

            // Each detail page gets its bean under "wallpaper_data", in the same order as the
            // header.
            val bundles = ArrayList<Bundle>()
            for (index in 0 until beans.size)
                bundles.add(Bundle().apply {
                    putSerializable("wallpaper_data", beans[index] as Serializable)
                })
            bottomDetailAdapter = BottomDetailAdapter(this, bundles)
            binding.bottomViewPager.adapter = bottomDetailAdapter

            binding.wpHeaderRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    computePageOffset(ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_LTR)
                        ?.let { pages ->
                            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                                // pivotOffset turns the fraction into pixels: range 0.5 on a
                                // 1080px screen gives (0.5-1)*1080 = -540.
                                val pivotOffset = ((pages.second - 1) * dm.widthPixels).toInt()
                                if (binding.bottomViewPager.isFakeDragging) {
                                    // The drag amount is the pager's absolute offset minus the
                                    // first position's page start plus pivotOffset; for example,
                                    // scrollOffset 1080, position 1 and range 0.5 give -540,
                                    // negated for right-to-left.
                                    val offsetT = (scrollOffset - pages.first * dm.widthPixels + pivotOffset).let {
                                        if (ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                                            -it
                                        } else {
                                            it
                                        }
                                    }.apply {
                                        if (!binding.bottomViewPager.isFakeDragging)
                                            binding.bottomViewPager.beginFakeDrag()
                                    }.toFloat()
                                    binding.bottomViewPager.fakeDragBy(offsetT)
                                    if (!binding.downloadViewPager.isFakeDragging)
                                        binding.downloadViewPager.beginFakeDrag()
                                    // The download pager is dragged by the same amount so the two
                                    // pagers stay aligned.
                                    binding.downloadViewPager.fakeDragBy(offsetT)
                                }
                                // The threshold is two pixels of one item's span, as a fraction.
                                if (Math.abs(pages.second) < 2f / (wpHeaderPreviewAdapter.itemWidth + wpHeaderPreviewAdapter.itemMargin * 2)) {
                                    // A fraction within the threshold counts as settled on the
                                    // next item; with itemWidth 600 and itemMargin 20 the
                                    // threshold is 2/640, about 0.003.
                                    selectPage(pages.first + 1)
                                } else if (Math.abs(pages.second) == 1F) {
                                    // A fraction of exactly plus or minus 1 selects the first
                                    // visible position itself.
                                    selectPage(pages.first)
                                }
                            }
                        }
                }
            })
            // Each pager keeps one page on each side attached.
            binding.bottomViewPager.offscreenPageLimit = 1
            binding.downloadViewPager.offscreenPageLimit = 1
            binding.bottomViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(
                        position,
                        positionOffset,
                        positionOffsetPixels
                    )
                    // This is the only place scrollOffset is written; the header scroll listener
                    // reads it on its next event.
                    scrollOffset = position * dm.widthPixels + positionOffsetPixels
                }
            })

            binding.wpHeaderRecyclerView.setOnTouchListener(HeaderTouchListener(this))
            // The download pager uses the same beans list, so its positions match the header and
            // the bottom pager.
            binding.downloadViewPager.adapter = DownloadAdapter(beans, this).apply {
                onDownloadClickListener = this@WallpaperDetailPagerActivity
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Glide memory cache is cleared when the screen is destroyed.
        Glide.get(this).clearMemory()
    }

    override fun onPause() {
        super.onPause()
        // Glide loads are paused while the activity is paused and resumed in onResume.
        Glide.with(this).pauseRequests()
    }

    override fun onResume() {
        super.onResume()
        Glide.with(this).resumeRequests()
    }

    /**
     * Each pager is handled separately, and one already on page i is left alone. Any fake drag is
     * ended before currentItem is set, so the jump does not mix with a drag in progress.
     */
    fun selectPage(i: Int) {
        if (i != binding.bottomViewPager.currentItem) {
            if (binding.bottomViewPager.isFakeDragging)
                binding.bottomViewPager.endFakeDrag()
            binding.bottomViewPager.currentItem = i
        }

        if (i != binding.downloadViewPager.currentItem) {
            if (binding.downloadViewPager.isFakeDragging)
                binding.downloadViewPager.endFakeDrag()
            binding.downloadViewPager.currentItem = i
        }
    }

    companion object {
        /**
         * The bean goes under "extra_bean", the key onCreate requires. Any Throwable from
         * startActivity is logged rather than passed to the caller.
         */
        @JvmStatic
        fun start(context: Context, beans: WallpaperBean) {
            val starter = Intent(context, WallpaperDetailPagerActivity::class.java).apply {
                putExtra("extra_bean", beans)
            }
            try {
                context.startActivity(starter)
            } catch (t: Throwable) {
                t.logError()
            }
        }
    }
}
