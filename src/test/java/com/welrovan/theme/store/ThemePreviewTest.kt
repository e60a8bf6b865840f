/*
 * Tests the theme preview screens under Robolectric. ThemePreviewActivity.themeList is static and
 * shared by both activities; it is cleared before each test and sometimes pre-filled with
 * StoreItems. Icons are themed off the main thread, and the list and the icons change only when
 * main-looper tasks run. For that reason waitUntil keeps idling the main looper and polling. The
 * config activity tests move through shape pages, a page indicator and a scale seek bar, each of
 * which triggers a rethemed set of icons.
 */
package com.welrovan.theme.store

import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.beans.StoreItem
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.util.PathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThemePreviewTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The Ocean images are written under the same root that PathUtils reads from, so the Ocean
        // bean below resolves to real files.
        PathUtils.rootPath = tmp.root.path + "/"
        writeOcean(File(tmp.root, "Ocean"))
        // The list is static, so without clearing, items from an earlier test would stay in it.
        ThemePreviewActivity.themeList.clear()
    }

    /**
     * The theme name matches the folder written by writeOcean. The package name is what the apply
     * broadcast must carry.
     */
    private fun ocean() = ThemeDataBean().apply {
        themeName = "Ocean"
        themePackageName = "com.welrovan.theme.ocean"
        likeCount = 3
    }

    /**
     * Runs pending main-looper tasks and checks the condition, up to 400 times with a 10 ms sleep
     * between tries, which is about 4 seconds plus idle time before it fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun applyStoresThemeSendsBothBroadcastsAndSetsWallpaper() {
        val intent = Intent(app, ThemePreviewActivity::class.java).putExtra("theme_data", ocean())
        val activity = Robolectric.buildActivity(ThemePreviewActivity::class.java, intent).setup().get()
        // Waits until the list is filled and every item has a themed icon, because both are
        // produced by background work posted to the main looper.
        waitUntil { ThemePreviewActivity.themeList.isNotEmpty() && ThemePreviewActivity.themeList.all { it.themedIcon != null } }
        // The preview never holds more than 12 items.
        assertTrue(ThemePreviewActivity.themeList.size <= 12)

        // The click must have finished all of the checks below by the time performClick returns,
        // except the wallpaper, which is waited for.
        activity.binding.applyButton.performClick()

        assertEquals("Ocean", ThemeStoreHelper.getAppliedThemeName(app))
        val sent = shadowOf(app).broadcastIntents
        // single fails if the apply broadcast was sent zero times or more than once.
        val apply = sent.single { it.action == "action_download_and_apply_theme" }
        assertEquals("com.welrovan.theme.ocean", apply.getStringExtra("extra_theme_package_name"))
        val applyTheme = sent.single { it.action == app.packageName + ".ACTION_APPLY_THEME" }
        assertEquals("Ocean", applyTheme.getStringExtra("EXTRA_THEME_NAME"))
        // Every broadcast is restricted to the app's own package.
        assertTrue(sent.all { it.`package` == app.packageName })
        val wallpapers = shadowOf(WallpaperManager.getInstance(app))
        // The wallpaper is set in the background, so the test polls until the system wallpaper
        // bitmap appears.
        waitUntil { wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
    }

    @Test
    fun twelveStoreItemsStillGetThemedIcons() {
        // Twelve items are added before the activity starts, which is already the cap.
        repeat(12) { ThemePreviewActivity.themeList += StoreItem("App$it", solid(Color.RED), ComponentName("com.a", "com.a.Main")) }
        Robolectric.buildActivity(ThemePreviewActivity::class.java, Intent(app, ThemePreviewActivity::class.java).putExtra("theme_data", ocean())).setup()
        waitUntil { ThemePreviewActivity.themeList.all { it.themedIcon != null } }
        // The activity themes the twelve existing items without adding or dropping any.
        assertEquals(12, ThemePreviewActivity.themeList.size)
    }

    @Test
    fun previewListGrowsOnlyOnTheMainThread() {
        // Only create() runs, so none of the later lifecycle steps happen before the checks.
        Robolectric.buildActivity(ThemePreviewActivity::class.java, Intent(app, ThemePreviewActivity::class.java).putExtra("theme_data", ocean())).create()
        // The main looper is not run here, so the list can't change for a second.
        repeat(100) { if (ThemePreviewActivity.themeList.isEmpty()) Thread.sleep(10) }
        // The list is still empty even though a background load may be finished, so items are only
        // added on the main thread.
        assertTrue(ThemePreviewActivity.themeList.isEmpty())
        // Once the looper is idled, the posted items arrive.
        waitUntil { ThemePreviewActivity.themeList.isNotEmpty() }
    }

    @Test
    fun shapesFillPagesWithOneDotEachAndPickingShapeOrScaleRethemesIcons() {
        ThemePreviewActivity.themeList += StoreItem("Alpha", solid(Color.RED) { x, _ -> if (x < 24) Color.RED else Color.GREEN }, ComponentName("com.a", "com.a.Main"))
        ThemePreviewActivity.themeList += StoreItem("Beta", solid(Color.BLUE), ComponentName("com.b", "com.b.Main"))
        val intent = Intent(app, ThemePreviewConfigActivity::class.java).putExtra("theme_data", ocean())
        val activity = Robolectric.buildActivity(ThemePreviewConfigActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val binding = activity.binding
        // The 31 shapes are spread over 4 pages, with one indicator dot per page.
        assertEquals(31, activity.shapes.size)
        assertEquals(4, binding.shapePager.adapter!!.itemCount)
        assertEquals(4, binding.indicator.childCount)
        // The marked dot is the only indicator child whose drawable was created from
        // config_select.
        fun markedDot() = (0 until binding.indicator.childCount).single {
            shadowOf((binding.indicator.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.config_select
        }
        assertEquals(0, markedDot())

        val items = activity.themeBeans
        // The pager's first child is its RecyclerView. Page 0's holder has an inner RecyclerView
        // of shape buttons, and index picks one of them.
        fun shapeButton(index: Int): ThemePreviewConfigActivity.ShapeViewHolder {
            val pages = binding.shapePager.getChildAt(0) as RecyclerView
            val page = pages.findViewHolderForAdapterPosition(0) as ThemePreviewConfigActivity.RecyclerHolder
            return page.recyclerView.findViewHolderForAdapterPosition(index) as ThemePreviewConfigActivity.ShapeViewHolder
        }
        fun icons() = items.map { shadowOf(it.themedIcon).description }

        // The button at index 2 gives a circle. The themed icon's description then mentions a
        // Path, because the icon is clipped to the shape.
        shapeButton(2).binding.shapeButton.performClick()
        waitUntil { items.all { it.themedIcon != null } }
        val circle = icons()
        assertTrue(circle[0], circle[0].contains("Path"))

        val old = items[0].themedIcon
        // Setting progress alone is not enough; the icons are rethemed when onStopTrackingTouch is
        // called, so the test calls it directly.
        binding.scaleSeekBar.progress = 40
        shadowOf(binding.scaleSeekBar).onSeekBarChangeListener.onStopTrackingTouch(binding.scaleSeekBar)
        // The wait ends when a new bitmap instance replaces the old one, so an unchanged reference
        // means no retheme happened yet.
        waitUntil { items[0].themedIcon !== old }
        val bigger = icons()
        assertNotEquals(circle, bigger)

        val circleIcon = items[0].themedIcon
        shapeButton(1).binding.shapeButton.performClick()
        waitUntil { items[0].themedIcon !== circleIcon }
        assertNotEquals(bigger, icons())
        // selectedIndex follows the most recently clicked shape button.
        assertEquals(1, activity.selectedIndex)

        // Jumping to the last page without animation must move the marked dot to index 3.
        binding.shapePager.setCurrentItem(3, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, markedDot())
    }
}
