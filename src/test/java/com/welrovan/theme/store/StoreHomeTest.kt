/*
 * Checks SimpleStoreActivity's tab handling, its response to the permission result, and the
 * parsing behind its theme and wallpaper lists. Most tests open the activity on a tab, switch tabs
 * by checking radio buttons and inspect fragments by tag. The test that loads real configs starts
 * a local store server and waits on the config services' listener lists, which are static and must
 * be emptied afterwards. Broadcasts and toasts are read from Robolectric's records for the whole
 * application.
 */
package com.welrovan.theme.store

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.config.ThemeConfigService
import com.welrovan.theme.store.config.WpaperConfigService
import com.welrovan.theme.store.fragment.MineFragment
import com.welrovan.theme.store.fragment.StoreListFragment
import com.welrovan.theme.store.fragment.ThemeFragment
import com.welrovan.theme.store.fragment.WallpaperFragment
import com.welrovan.theme.store.util.DisplayUtils
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.WallpaperBeanCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import server.StoreServer
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class StoreHomeTest {
    private var server: StoreServer? = null
    private val perms = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val granted = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)

    @Before
    fun setUp() {
        // Clears a value another test class may leave set, so the activity chooses its own storage
        // paths; the theme tab test checks that the result ends in /.ThemePlay/.
        KKStoreTabHostActivity.basePath = null
        Utils.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Only the config test starts a server, and stopping it frees port 8765 for the next test.
        server?.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(tab: String? = null): SimpleStoreActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleStoreActivity::class.java)
        if (tab != null) intent.putExtra("EXTRA_TAB", tab)
        val activity = Robolectric.buildActivity(SimpleStoreActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Polls for up to ten seconds. Each round sleeps 20 ms so background threads can work, then
     * idles the looper so their posted results are delivered before the next check.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * The actions of every broadcast the app has sent during the test, in order.
     */
    private fun broadcasts() =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

    @Test
    fun opensOnExtraTabAndSwitchesTabsOnCheck() {
        val activity = open("WALLPAPER")
        val fm = activity.supportFragmentManager
        val wallpaper = fm.findFragmentByTag("WALLPAPER")!!
        assertTrue(wallpaper is WallpaperFragment && wallpaper.isAdded && !wallpaper.isHidden)
        // Tab fragments are created only when first shown, so the theme fragment does not exist
        // yet.
        assertNull(fm.findFragmentByTag("THEME"))
        // The activity asks for both storage permissions with request code 123 as soon as it
        // opens.
        assertEquals(123, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.toList().containsAll(perms.toList()))

        activity.findViewById<RadioButton>(R.id.theme_tab).isChecked = true
        idle()
        val theme = fm.findFragmentByTag("THEME")!!
        assertTrue(theme is ThemeFragment && theme.isAdded && !theme.isHidden)
        // Switching hides the previous fragment instead of removing it, so switching back shows
        // the same instance.
        assertTrue(wallpaper.isHidden)

        activity.findViewById<RadioButton>(R.id.wallpaper_tab).isChecked = true
        idle()
        assertSame(wallpaper, fm.findFragmentByTag("WALLPAPER"))
        assertFalse(wallpaper.isHidden)
        assertTrue(theme.isHidden)
    }

    @Test
    fun opensOnThemeTabWithoutExtraAndShowsTabIcons() {
        val activity = open()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ThemeFragment)
        // compoundDrawables[1] is the top drawable, which the activity sizes to 30 dp.
        val icon = activity.findViewById<RadioButton>(R.id.mine_tab).compoundDrawables[1]!!
        assertEquals(DisplayUtils.dpToPx(activity, 30f), icon.bounds.width())
        assertTrue(PathUtils.rootPath.endsWith("/.ThemePlay/"))
        assertEquals(PathUtils.rootPath + "wallpaper/", WallpaperBeanCache.wallpaperPath)
    }

    @Test
    fun opensOnMineTabAndSwitchesToLiveWallpaper() {
        val activity = open("MINE")
        val fm = activity.supportFragmentManager
        val mine = fm.findFragmentByTag("MINE") as MineFragment
        assertEquals(4, (mine.requireView() as ViewPager).adapter!!.count)
        activity.findViewById<RadioButton>(R.id.live_wallpaper_tab).isChecked = true
        idle()
        assertTrue(fm.findFragmentByTag("LIVE_WALLPAPER")!!.isVisible)
        assertTrue(mine.isHidden)
    }

    @Test
    fun grantedWithUsableStorageFetchesConfigsAndListsThemes() {
        server = StoreServer.start(8765)
        val activity = open()
        val arrived = AtomicInteger()
        // One counter is shared by both services; each finished config fetch adds one, so a count
        // of two means both arrived.
        val counter = Runnable { arrived.incrementAndGet() }
        ThemeConfigService.listeners.add(counter)
        WpaperConfigService.listeners.add(counter)
        try {
            activity.onRequestPermissionsResult(123, perms, granted)
            waitFor("both configs") { arrived.get() >= 2 }
        } finally {
            ThemeConfigService.listeners.remove(counter)
            WpaperConfigService.listeners.remove(counter)
        }
        assertFalse(activity.isFinishing)
        // A usable storage path after the grant triggers both the wallpaper refresh broadcast and
        // the uninstalled-theme broadcast.
        assertTrue(broadcasts().containsAll(listOf(activity.packageName + ".refreshwallpaper1", "com.welrovan.themeaction_uninstalled_theme")))

        val fragment = activity.supportFragmentManager.findFragmentByTag("THEME") as ThemeFragment
        // The expected order is the served list's order, not sorted by name.
        assertEquals(listOf("Ocean", "Sunset", "Royal", "Forest"), fragment.items.map { it.themeName })
        // Position 2 is Royal, and its click opens the detail screen with the full bean.
        assertEquals("Royal", bindAndClick(activity, 2).title.text.toString())
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(ThemeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Royal", (detail.getSerializableExtra("theme_data") as ThemeDataBean).themeName)

        activity.findViewById<RadioButton>(R.id.wallpaper_tab).isChecked = true
        idle()
        // The wallpaper list's first item shows the first bean in the shared
        // WallpaperBeanCache.beans, which the wallpaper config filled.
        assertEquals(WallpaperBeanCache.beans[0].title, bindAndClick(activity, 0).title.text.toString())
        assertEquals(WallpaperDetailPagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(WallpaperBeanCache.beans.any { it.title == "Forest" && it.showBadge })
    }

    /** Binds item [position] of the visible tab's list into a new holder and clicks it. */
    private fun bindAndClick(activity: SimpleStoreActivity, position: Int): StoreListFragment.ItemHolder {
        // single throws unless exactly one fragment is visible, which holds because switching tabs
        // hides the others.
        val fragment = activity.supportFragmentManager.fragments.single { it.isVisible }
        val list = fragment.requireView() as RecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertTrue(adapter.itemCount > position)
        // Creates and binds a holder outside any layout pass, so the click runs through the
        // adapter's own binding; view type 0 is used for every item.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
        return holder as StoreListFragment.ItemHolder
    }

    @Test
    fun grantedButThemeNotApplicableToastsAndFinishes() {
        val activity = open()
        // Emptying the root path after opening makes the grant toast and finish instead of loading
        // themes, and no uninstall broadcast is sent.
        PathUtils.rootPath = ""
        activity.onRequestPermissionsResult(123, perms, granted)
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.no_flautotheme), ShadowToast.getTextOfLatestToast())
        assertFalse(broadcasts().contains("com.welrovan.themeaction_uninstalled_theme"))
    }

    @Test
    fun deniedToastsAndFinishes() {
        val activity = open()
        activity.onRequestPermissionsResult(123, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals("Please allow permission for theme!", ShadowToast.getTextOfLatestToast())
        assertFalse(broadcasts().contains(activity.packageName + ".refreshwallpaper1"))
    }

    @Test
    fun otherRequestCodeOnlyToasts() {
        val activity = open()
        // A result for another request code neither finishes the activity nor loads anything; it
        // only shows a toast.
        activity.onRequestPermissionsResult(7, perms, granted)
        assertFalse(activity.isFinishing)
        assertEquals("It's a pity!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun themeConfigParsesIntoBeansWithResolvedUrls() {
        val json = """{"themes":[{"theme_name":"Royal","theme_id":3,"theme_like":7,"prime_tag":1,
            "theme_preview":["previews/royal_1.png","http://cdn/x.png"],"tag_category":["Luxury"],
            "category_name":["Gold"],"zip_url":"themes/Royal.zip"}]}"""
        // Set before parsing, because each bean copies the root path as its imgFilePath.
        PathUtils.rootPath = "/data/.ThemePlay/"
        val bean = ThemeFragment.parseThemes(json).single()
        // Relative paths are joined to the store base URL with any trailing slash removed, so the
        // result has exactly one slash; absolute URLs pass through unchanged.
        val base = Utils.appContext.getString(R.string.store_base_url).trimEnd('/')
        assertEquals("$base/previews/royal_1.png", bean.previewUrl)
        assertEquals("http://cdn/x.png", bean.previews[1])
        assertEquals("$base/themes/Royal.zip", bean.zipUrl)
        assertEquals("com.welrovan.theme.Royal", bean.themePackageName)
        assertEquals("/data/.ThemePlay/", bean.imgFilePath)
        assertTrue(bean.isPrime)
        // tag_category and category_name are merged into tagCategory in that order, and
        // categoryName takes the category name.
        assertEquals(listOf("Luxury", "Gold"), bean.tagCategory)
        assertEquals("Gold", bean.categoryName)
        // Malformed JSON yields an empty list rather than an exception.
        assertTrue(ThemeFragment.parseThemes("not json").isEmpty())
    }

    @Test
    fun wallpaperFavouritesAreKeptByTitle() {
        val ctx = Utils.appContext
        val bean = WpaperConfigService.parseWallpapers(
            """{"wallpapers":[{"name":"a.jpg","title":"Lake","url":"w/a.jpg","thumb":"t/a.jpg","favorite_count":3,"new":0}]}"""
        ).single()
        assertFalse(bean.showBadge)
        assertEquals(3, bean.favoriteCount)
        assertFalse(WallpaperBeanCache.isFavorite(ctx, "Lake"))
        // Favourites are stored by title, so another title stays unmarked and removing the bean
        // clears the same key.
        WallpaperBeanCache.addFavorite(ctx, bean)
        assertTrue(WallpaperBeanCache.isFavorite(ctx, "Lake"))
        assertFalse(WallpaperBeanCache.isFavorite(ctx, "Other"))
        WallpaperBeanCache.removeFavorite(ctx, bean)
        assertFalse(WallpaperBeanCache.isFavorite(ctx, "Lake"))
    }
}
