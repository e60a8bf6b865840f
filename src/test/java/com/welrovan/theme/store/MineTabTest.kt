/*
 * Drives the store's MINE and LIVE_WALLPAPER tabs under Robolectric, using a temporary folder as
 * the store's root. setUp points the shared path fields at that folder before each test, and
 * open() starts the activity and clears its start queue. The tests then lay out page lists by
 * hand, click the first item and check the intent it starts. Pages are reached through
 * MineFragment.pages and the pager adapter, which must hand back the same view each time.
 */
package com.welrovan.theme.store

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.liveeffectlib.wallpaper.MineWallpaperRecyclerView
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.fragment.MineFragment
import com.welrovan.theme.store.fragment.StorePagerAdapter
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.WallpaperBeanCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var root: File

    @Before
    fun setUp() {
        // A fresh folder per test, deleted in tearDown, so themes and wallpapers from one test
        // never show up in another.
        root = Files.createTempDirectory("mine").toFile()
        // A non-empty basePath keeps SimpleStoreActivity from pointing the paths elsewhere.
        KKStoreTabHostActivity.basePath = root.path
        PathUtils.rootPath = root.path + "/"
        WallpaperBeanCache.wallpaperPath = root.path + "/wallpaper/"
        // The wallpaper folder sits inside the root, so the theme list must skip it, as
        // downloadedThemeIsListedAndOpensPreview checks.
        File(root, "wallpaper").mkdirs()
    }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(tab: String): SimpleStoreActivity {
        val intent = Intent(app, SimpleStoreActivity::class.java).putExtra("EXTRA_TAB", tab)
        val activity = Robolectric.buildActivity(SimpleStoreActivity::class.java, intent).setup().get()
        idle()
        // Pops every intent started during creation, so a later nextStartedActivity returns only
        // what the test's own click started.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    private fun mineFragment(activity: SimpleStoreActivity) =
        activity.supportFragmentManager.findFragmentByTag("MINE") as MineFragment

    /** The first item of a page's list, after laying the list out. */
    private fun firstItem(list: RecyclerView): View {
        // An exact 480×800 measure and layout makes the RecyclerView bind its visible children, so
        // getChildAt(0) has an item to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.getChildAt(0)
    }

    /**
     * Each mine page wraps its list as the first child of a FrameLayout. Inside this class, this
     * member is chosen over the standard library's listOf.
     */
    private fun listOf(page: View?) = (page as FrameLayout).getChildAt(0) as RecyclerView

    @Test
    fun minePagesAreBuiltOnceAndReused() {
        val fragment = mineFragment(open("MINE"))
        val pager = fragment.requireView() as ViewPager
        val adapter = pager.adapter as StorePagerAdapter
        // pages[0] and pages[1] already exist right after opening: the current page and its
        // neighbour.
        assertEquals(4, adapter.count)
        val first = fragment.pages[0]
        assertTrue(first is TabView)
        assertTrue(fragment.pages[1] is MineWallpaperView)

        // Jumping to page 3 without animation builds pages 2 and 3 and drops page 0, which falls
        // outside the pager's range of one page on each side.
        pager.setCurrentItem(3, false)
        idle()
        assertTrue(fragment.pages[3] is MineIconPackView)
        assertNotNull(fragment.pages[2]!!.findViewById<MineWallpaperRecyclerView>(R.id.cloud_wallpaper))
        assertNull("page 0 is detached once out of range", first!!.parent)

        pager.setCurrentItem(0, false)
        idle()
        // Returning to page 0 re-attaches the same view instance rather than building a new one.
        assertSame(first, fragment.pages[0])
        assertSame(pager, first.parent)

        // Destroying and instantiating directly through the adapter, even with an unrelated
        // container, must keep returning the cached view for that position.
        adapter.destroyItem(pager, 0, first)
        assertNull(first.parent)
        assertSame(first, adapter.instantiateItem(pager, 0))
        val container = FrameLayout(app)
        val page3 = adapter.instantiateItem(container, 3)
        assertSame(fragment.pages[3], page3)
        adapter.destroyItem(container, 3, page3)
        assertSame(page3, adapter.instantiateItem(container, 3))
    }

    @Test
    fun downloadedThemeIsListedAndOpensPreview() {
        // A folder under the root counts as a downloaded theme. The saved applied name and the
        // like count of 7 are what the preview bean must carry.
        File(root, "Ocean").mkdirs()
        ThemeStoreHelper.saveAppliedThemeName(app, "Ocean")
        ThemeStoreHelper.saveLikeCount(app, "Ocean", 7)
        val activity = open("MINE")
        val tabView = mineFragment(activity).pages[0] as TabView
        val list = listOf(tabView)
        assertEquals("the wallpaper folder is not a theme", 1, list.adapter!!.itemCount)

        val item = firstItem(list)
        assertEquals("Ocean", item.findViewById<TextView>(R.id.mine_item_label).text.toString())
        // The state marker is expected to be visible because Ocean was saved as the applied theme.
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.mine_item_state).visibility)
        item.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ThemePreviewActivity::class.java.name, started.component!!.className)
        val bean = started.getSerializableExtra("theme_data") as ThemeDataBean
        assertEquals("Ocean", bean.themeName)
        // The package name is derived from the theme name, and imgFilePath is the root path
        // itself.
        assertEquals("com.welrovan.theme.Ocean", bean.themePackageName)
        assertEquals(PathUtils.rootPath, bean.imgFilePath)
        assertEquals(7, bean.likeCount)

        File(root, "Forest").mkdirs()
        // loadThemes rescans the root, so a folder added after opening appears without reopening
        // the tab.
        tabView.loadThemes()
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun savedWallpaperIsListedAndOpensSetScreen() {
        // A real 8×8 JPEG sits beside a text file. Only the image is listed, and its title is the
        // file name without its extension.
        FileOutputStream(File(root, "wallpaper/forest.jpg")).use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        File(root, "wallpaper/notes.txt").writeText("not an image")
        val activity = open("MINE")
        val list = listOf(mineFragment(activity).pages[1])
        assertEquals(1, list.adapter!!.itemCount)

        firstItem(list).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperSetActivity::class.java.name, started.component!!.className)
        val bean = started.getSerializableExtra(WallpaperSetActivity.EXTRA_BEAN) as WallpaperBean
        assertEquals("forest.jpg", bean.name)
        assertEquals("forest", bean.title)
    }

    @Test
    fun liveWallpaperTabListsInstalledLiveWallpapersAndPicksOne() {
        // Registers a service that answers the live wallpaper service intent, so the tab finds
        // exactly one entry, labelled Waves.
        val service = ServiceInfo().apply {
            packageName = "com.example.waves"
            name = "com.example.waves.WavesService"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.waves" }
        }
        val info = ResolveInfo().apply {
            serviceInfo = service
            nonLocalizedLabel = "Waves"
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(WallpaperService.SERVICE_INTERFACE), info)

        val activity = open("LIVE_WALLPAPER")
        val list = activity.findViewById<MineWallpaperRecyclerView>(R.id.cloud_wallpaper)
        assertEquals(1, list.adapter!!.itemCount)
        val item = firstItem(list) as TextView
        assertEquals("Waves", item.text.toString())

        // The click asks the system to change the live wallpaper, naming the chosen service's
        // component in the extra.
        item.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.action)
        assertEquals(ComponentName("com.example.waves", "com.example.waves.WavesService"),
            started.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }
}
