/*
 * Lets the user preview a theme's app icons and tune their shape and scale. On create it reads the
 * ThemeDataBean from the intent, copies the app items from ThemePreviewActivity.themeList, starts
 * loading the theme in ThemeIconLoader and shows the theme wallpaper when its folder has one. It
 * then builds a grid of items, a pager of icon shapes with one indicator dot per page, and a scale
 * seek bar. Picking a shape or releasing the seek bar pushes the setting into themeUtil and calls
 * updateThemeConfig. That call re-renders every item's themedIcon off the main thread and then
 * refreshes the grid, so themeBeans, shapes, selectedIndex and themeUtil are state shared by the
 * adapters and the update job.
 */
package com.welrovan.theme.store

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.theme.binding.IconShapeItemBinding
import com.welrovan.theme.binding.ThemePreviewConfigLayoutBinding
import com.welrovan.theme.binding.ThemePreviewItemBinding
import com.welrovan.theme.store.beans.StoreItem
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.util.DisplayUtils
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.ThemeIconLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.math.min

/**
 * The activity is its own CoroutineScope, backed by a MainScope that onDestroy cancels, so
 * coroutines started with the bare launch in updateThemeConfig end with the activity.
 */
class ThemePreviewConfigActivity : AppCompatActivity(), CoroutineScope, CompoundButton.OnCheckedChangeListener {

    lateinit var binding: ThemePreviewConfigLayoutBinding
    lateinit var fileRoot: File
    lateinit var themeUtil: ThemeIconLoader
    /**
     * Remembers the shape button that is checked now, so that checking another one can uncheck it
     * by hand, since the buttons sit in separate pager pages and not in one group.
     */
    var selectedButton: CompoundButton? = null
    private val coroutineScope = MainScope()
    /** Runs the icon updates one at a time, in the order they were asked for. */
    private val iconDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Plain launch calls use this context, so they run on the main thread unless a dispatcher is
     * passed, as updateThemeConfig does.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
    lateinit var themeData: ThemeDataBean
    lateinit var displayMetrics: DisplayMetrics
    /**
     * Filled from ThemePreviewActivity.themeList. updateThemeConfig writes each item's themedIcon
     * in place, and the grid adapter reads it back.
     */
    val themeBeans = ArrayList<StoreItem>()
    val shapes = ArrayList<ShapeBean>()
    lateinit var adapter: ThemeListAdapter
    /**
     * rowCount times spanCount gives 8 shapes per pager page; spanCount is also the column count
     * of the item grid.
     */
    val rowCount = 2
    val spanCount = 4
    var iconScale = 1F
    /**
     * Index into the whole shapes list, not into one page; 0 is the first entry, which is a theme
     * layer or "Default Shape".
     */
    var selectedIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            window.statusBarColor = 0xFFFAFAFA.toInt()
        }

        binding = DataBindingUtil.setContentView(this, R.layout.theme_preview_config_layout)
        binding.header.setPadding(binding.header.paddingLeft, DisplayUtils.getStatusBarHeight(this), binding.header.paddingRight, binding.header.paddingBottom)

        // With a plain non-null cast, a missing or differently typed "theme_data" extra throws
        // here, so the caller must always supply one.
        themeData = intent.getSerializableExtra("theme_data") as ThemeDataBean
        if (ThemePreviewActivity.themeList.size > 0) {
            themeBeans.addAll(ThemePreviewActivity.themeList)
        }
        // finish() does not return from onCreate, so the setup below still runs once and must cope
        // with an empty themeBeans.
        if (themeBeans.size == 0) {
            finish()
        }

        binding.back.setOnClickListener { finish() }

        themeUtil = ThemeIconLoader(this, true)
        // The theme loads on the IO dispatcher in GlobalScope, which is not cancelled by
        // onDestroy.
        GlobalScope.launch(Dispatchers.IO) {
            themeUtil.loadTheme(this@ThemePreviewConfigActivity, themeData.themeName)
        }

        displayMetrics = resources.displayMetrics
        // PathUtils.rootPath is tried first; the external storage folder is used only if this one
        // is missing and external storage is not disabled.
        fileRoot = File(PathUtils.rootPath, themeData.themeName)
        if (!fileRoot.exists() && !DisplayUtils.disableExternalStorage) {
            // Fall back to the theme folder on external storage
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            if (externalStorageDirectory != null) {
                fileRoot = File(externalStorageDirectory.path + "/.ThemePlay/", themeData.themeName)
            }
        }
        // wallpaper.jpg wins over wallpaper.png; if neither exists, the wallpaper view keeps
        // whatever the layout gives it.
        if (fileRoot.exists()) {
            val file = File(fileRoot, "wallpaper.jpg")
            var background = file
            if (!background.exists()) {
                background = File(fileRoot, "wallpaper.png")
            }
            if (background.exists()) {
                binding.wallpaper.setImageBitmap(BitmapFactory.decodeFile(background.path))
            }
        }
        // The adapter builds its own GridLayoutManager and decoration, so the RecyclerView takes
        // all three from it.
        adapter = ThemeListAdapter(this)
        binding.themeList.adapter = adapter
        binding.themeList.layoutManager = adapter.layoutManager
        binding.themeList.addItemDecoration(adapter.itemDecoration)

        shapes.clear()
        // Each theme layer becomes a shape named "Theme1", "Theme2" and so on, with an empty shape
        // key, so choosing it passes a null shape to themeUtil.
        val layers = themeUtil.layers
        if (layers.isNotEmpty()) {
            val size = layers.size
            if (size > 0) {
                for (i in 0 until size) {
                    shapes.add(
                        ShapeBean(
                            "Theme" + (i + 1),
                            layers[i].drawable,
                            ""
                        )
                    )
                }
            }
        } else {
            // Used only when the theme has no layers; its empty key likewise means a null shape.
            shapes.add(ShapeBean("Default Shape", R.drawable.theme_shape_keep_still, ""))
        }
        // The named shapes carry keys that the selection listener hands to
        // Utils.ShapeUtils.getShape.
        shapes.add(ShapeBean(getString(R.string.icon_shape_square), R.drawable.shape_square, "square"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_round), R.drawable.shape_circle, "circle"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_squircle), R.drawable.shape_squircle, "squircle"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_rounded_square), R.drawable.shape_round_square, "round_square"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_teardrop), R.drawable.shape_teardrop, "teardrop"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_hexagon), R.drawable.shape_hexagon, "hexagon"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_4), R.drawable.shape_shape4, "shape4"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_amber), R.drawable.shape_amber, "amber"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_stamp), R.drawable.shape_stamp, "stamp"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_octagon), R.drawable.shape_octagon, "octagon"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_lemon), R.drawable.shape_lemon, "lemon"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_hive), R.drawable.shape_hive, "hive"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_round_pentagon), R.drawable.shape_round_pentagon, "round_pentagon"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_round_rectangle), R.drawable.shape_round_rectangle, "round_rectangle"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_heart), R.drawable.shape_heart, "heart"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_star), R.drawable.shape_star, "star"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_1), R.drawable.shape_shape1, "shape1"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_2), R.drawable.shape_shape2, "shape2"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_3), R.drawable.shape_shape3, "shape3"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_5), R.drawable.shape_shape5, "shape5"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_6), R.drawable.shape_shape6, "shape6"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_7), R.drawable.shape_shape7, "shape7"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_8), R.drawable.shape_shape8, "shape8"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_9), R.drawable.shape_shape9, "shape9"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_10), R.drawable.shape_shape10, "shape10"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_11), R.drawable.shape_shape11, "shape11"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_12), R.drawable.shape_shape12, "shape12"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_13), R.drawable.shape_shape13, "shape13"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_14), R.drawable.shape_shape14, "shape14"))
        shapes.add(ShapeBean(getString(R.string.icon_shape_15), R.drawable.shape_shape15, "shape15"))
        // This local val shadows the adapter property, which still holds the item grid adapter.
        val adapter = ThemeConfigAdapter(this)
        binding.shapePager.adapter = adapter

        // One indicator dot per page of shapes
        var pageCount = shapes.size / (spanCount * rowCount)
        // Worked example: no layers gives 1 + 30 = 31 shapes, so 31 / 8 = 3 and the remainder 7
        // adds a page, giving 4. Two layers give 32 shapes, exactly 4 pages with no remainder.
        if (shapes.size % (spanCount * rowCount) > 0) pageCount++
        if (pageCount > 0) {
            for (i in 0 until pageCount) {
                val dot =
                    ImageView(this@ThemePreviewConfigActivity)
                binding.indicator.addView(dot)
                // Every dot starts with the same config_middle image.
                dot.setImageResource(R.drawable.config_middle)
            }
        }
        // PagerHolder receives the page count and the activity, so it is built after the dots
        // exist.
        binding.shapePager.registerOnPageChangeCallback(
            PagerHolder(
                pageCount,
                this
            )
        )

        binding.scaleSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is not applied while dragging; the scale changes only when the thumb is
            // released, so one drag triggers one icon rebuild.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // A progress of 20 is the default scale of 1.0
                val scale = seekBar.progress
                // The integer difference is divided by a float, so progress 50 gives 30 / 100 + 1
                // = 1.3, and progress 0 gives 0.8.
                iconScale = (scale - 20) / 100f + 1f
                themeUtil.setIconScale(iconScale)
                updateThemeConfig()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a running or queued updateThemeConfig job.
        coroutineScope.cancel()
    }

    /**
     * Shows one page of shapes; pageIndex picks which slice of shapes the positions map to.
     */
    inner class ShapeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var pageIndex = 0

        override fun getItemCount(): Int {
            // The last page can be short: with 31 shapes and pageIndex 3, min(8, 31 - 24) gives 7
            // items.
            return min(
                spanCount * rowCount,
                shapes.size - spanCount * rowCount * pageIndex
            )
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val binding = DataBindingUtil.inflate<IconShapeItemBinding>(
                LayoutInflater.from(this@ThemePreviewConfigActivity),
                R.layout.icon_shape_item,
                parent,
                false
            )
            return ShapeViewHolder(
                binding
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Cells take 90% of the screen width split over spanCount columns. On a 1080 px screen
            // itemH is 243, the height is 267 and the icon side s is 109.
            val itemH = (displayMetrics.widthPixels * 0.9 / spanCount).toInt()
            // Turns the page-local position into an index into shapes; for example page 1,
            // position 2 is index 10.
            val pos = pageIndex * spanCount * rowCount + position
            val viewHolder = holder as ShapeViewHolder
            var layoutParams = viewHolder.itemView.layoutParams
            layoutParams.width = itemH
            layoutParams.height = (itemH * 1.1f).toInt()
            viewHolder.itemView.layoutParams = layoutParams
            viewHolder.binding.shapeButton.text = shapes[pos].title
            val shapeDrawable = ResourcesCompat.getDrawable(
                resources, shapes[pos].iconRes, null
            )
            val s = (layoutParams.width * 0.45).toInt()
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to an s by s square first.
            shapeDrawable!!.setBounds(0, 0, s, s)
            viewHolder.binding.shapeButton.setCompoundDrawables(null, shapeDrawable, null, null)
            // On rebind, the selected shape's button is checked again and becomes selectedButton,
            // because views are recreated as pages are swiped.
            if (pos == selectedIndex) {
                viewHolder.binding.shapeButton.isChecked = true
                selectedButton = viewHolder.binding.shapeButton
            }
            // The tag carries the ShapeBean into the listener, which reads the shape from the view
            // instead of the bound position.
            viewHolder.binding.shapeButton.tag = shapes[pos]
            // The listener is replaced on every bind, so a recycled button always acts for the
            // shape it shows now.
            viewHolder.binding.shapeButton.setOnCheckedChangeListener { view, isChecked ->
                if (isChecked) {
                    val shapeBean = view.tag as ShapeBean
                    // An empty key stands for a theme layer or the default entry and clears the
                    // shape with null; any other key is looked up by name.
                    if (shapeBean.shapeString.isNotEmpty()) {
                        val iconShape = Utils.ShapeUtils.getShape(shapeBean.shapeString)
                        themeUtil.setIconShape(iconShape)
                    } else {
                        themeUtil.setIconShape(null)
                    }
                    updateThemeConfig()
                    selectedIndex = pos
                    // Unchecking the old button fires its listener with isChecked false, which
                    // does nothing. selectedIndex is already updated at that point, and the new
                    // button is stored afterwards.
                    selectedButton?.isChecked = false
                    selectedButton = view
                }
            }
        }
    }

    /**
     * Shows every item in themeBeans as a square cell in a spanCount-column vertical grid.
     */
    inner class ThemeListAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val layoutManager = GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false)
        var itemDecoration: RecyclerView.ItemDecoration = ThemeItemDecoration(this@ThemePreviewConfigActivity)

        override fun getItemCount(): Int {
            return themeBeans.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val binding = DataBindingUtil.inflate<ThemePreviewItemBinding>(
                LayoutInflater.from(context),
                R.layout.theme_preview_item,
                parent,
                false
            )
            return ThemeViewHolder(
                binding
            )
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ThemeViewHolder
            var layoutParams = holder.itemView.layoutParams
            // Uses the same 90% width formula as the shape cells, but the cells are square.
            val themeItemW = (displayMetrics.widthPixels * 0.9 / spanCount).toInt()
            layoutParams.width = themeItemW
            layoutParams.height = themeItemW
            holder.itemView.layoutParams = layoutParams
            holder.binding.title.text = themeBeans[position].label
            // The re-rendered themedIcon is preferred, and the item's original icon is used until
            // updateThemeConfig has filled it.
            val themeBitmap = themeBeans[position].themedIcon
            holder.binding.icon.setImageBitmap(
                if (themeBitmap != null) themeBeans[position].themedIcon else themeBeans[position].icon
            )
        }
    }

    /**
     * Holders keep the data binding, so the adapters reach views through binding instead of
     * findViewById.
     */
    class ThemeViewHolder(val binding: ThemePreviewItemBinding) : RecyclerView.ViewHolder(binding.root)
    class ShapeViewHolder(val binding: IconShapeItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Wraps a whole RecyclerView as one item view and exposes it as recyclerView.
     */
    class RecyclerHolder(view: RecyclerView) : RecyclerView.ViewHolder(view) {
        var recyclerView: RecyclerView = view
    }

    /**
     * Recomputes the themed icon of every item on the IO dispatcher after a shape or scale change.
     * Updates run one after another, so the last shape or scale chosen is the one left. Items whose
     * icon is null keep their previous themedIcon.
     */
    fun updateThemeConfig() {
        // The job runs in the activity scope on iconDispatcher, so it is cancelled with the
        // activity and never overlaps an earlier job.
        launch(iconDispatcher) {
            for (itemData in themeBeans) {
                val bitmap = itemData.icon
                if (bitmap != null) {
                    // Each original bitmap is wrapped as a drawable, passed through themeUtil with
                    // the shape and scale set at that moment, and turned back into a bitmap.
                    itemData.themedIcon =
                        DisplayUtils.toBitmap(
                            themeUtil.getIconDrawable(
                                this@ThemePreviewConfigActivity,
                                BitmapDrawable(bitmap),
                                itemData.label, itemData.componentName
                            ), this@ThemePreviewConfigActivity
                        )
                }
            }
        }.invokeOnCompletion {
            // invokeOnCompletion fires on success, failure or cancellation, on whichever thread
            // ended the job, so the grid refresh is posted to the UI thread.
            this@ThemePreviewConfigActivity.runOnUiThread {
                binding.themeList.adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

    }

    /**
     * Describes one pager entry: a label, a drawable resource for the button, and a shape key,
     * where empty means "no shape". The setters are private, so a bean cannot change once built.
     */
    class ShapeBean {

        var iconRes: Int = 0
            private set
        var shapeString: String = ""
            private set
        var title = ""
            private set

        constructor(title: String, iconRes: Int, shapeString: String) {
            this.title = title
            this.iconRes = iconRes
            this.shapeString = shapeString
        }

        constructor(title: String, drawable: Drawable, shapeString: String) {
            this.title = title
            this.shapeString = shapeString
        }
    }
}
