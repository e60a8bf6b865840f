/*
 * Tests the wallpaper screens under Robolectric. WallpaperBeanCache is shared static state: its
 * folder is pointed at a fresh temp directory and its bean list is cleared around every test.
 * WallpaperDetailPagerActivity is opened with one bean, takes the others from the cache, and keeps
 * its header list, bottom pager and download pager in step. The download test starts a StoreServer
 * on a fixed port and stops it in finally. WallpaperSetActivity is tested through drags on its
 * slide button, and the test reads the image's horizontal scroll. Background work is awaited with
 * waitFor, which idles the main looper until a condition holds or 15 seconds pass.
 */
package com.welrovan.theme.store

import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.binding.WallpaperItemBinding
import com.welrovan.theme.store.adapter.DownloadAdapter
import com.welrovan.theme.store.adapter.WallpaperPreviewAdapter
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.billing.PrimeActivity
import com.welrovan.theme.store.fragment.WallpaperDetailChildFragment
import com.welrovan.theme.store.util.WallpaperBeanCache
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StoreServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("wallpapers").toFile()
        // The path ends with a separator because saved files are found at wallpaperPath plus the
        // bean name.
        WallpaperBeanCache.wallpaperPath = dir.path + "/"
        WallpaperBeanCache.beans.clear()
    }

    @After
    fun tearDown() {
        // The bean list is static, so it is cleared again here so that no beans carry over into
        // other test classes.
        WallpaperBeanCache.beans.clear()
        dir.deleteRecursively()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper, checks the condition, then sleeps 20 ms. The test fails with the
     * given label once the 15-second deadline is reached.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * The name is the title plus ".jpg". favoriteCount starts at 5, so a favourite toggle should
     * show 6, then 5 again.
     */
    private fun bean(title: String, vararg tags: String, url: String = "") = WallpaperBean().apply {
        this.title = title
        name = "$title.jpg"
        this.url = url
        this.tags = arrayListOf(*tags)
        favoriteCount = 5
    }

    /**
     * Reads the stub wallpaper config and makes each url point at the test server on the same port
     * the download test starts.
     */
    private fun serverBeans(): List<WallpaperBean> {
        val json = File("stubs/server/store/wallpaper_config.json").readText()
        val list = JSONObject(json).getJSONArray("wallpapers")
        return (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            WallpaperBean().apply {
                name = o.getString("name")
                title = o.getString("title")
                url = "http://localhost:8765/" + o.getString("url")
            }
        }
    }

    /**
     * Passes the bean as extra_bean, runs the activity up to resumed, and idles so that lists and
     * pagers are laid out.
     */
    private fun openPager(opened: WallpaperBean): WallpaperDetailPagerActivity {
        val intent = Intent(app, WallpaperDetailPagerActivity::class.java).putExtra("extra_bean", opened)
        val activity = Robolectric.buildActivity(WallpaperDetailPagerActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * The cast and the !! both throw if that header position is not laid out.
     */
    private fun headerItem(activity: WallpaperDetailPagerActivity, i: Int) =
        (activity.binding.wpHeaderRecyclerView.findViewHolderForAdapterPosition(i)
                as WallpaperPreviewAdapter.PreviewViewHolder).previewItemView!!

    @Test
    fun pagerShowsOpenedAndTwoCachedAndSavesADownload() {
        val server = StoreServer.start(8765)
        try {
            val beans = serverBeans()
            // The cache holds every server bean except the first, which is the one being opened.
            WallpaperBeanCache.beans.addAll(beans.drop(1))
            val activity = openPager(beans[0])
            assertEquals(3, activity.beans.size)
            // The opened bean comes first, followed by the first two cached beans, and both pagers
            // have the same three pages.
            assertEquals(listOf(beans[0].name, beans[1].name, beans[2].name), activity.beans.map { it.name })
            assertEquals(3, activity.binding.bottomViewPager.adapter!!.itemCount)
            assertEquals(3, activity.binding.downloadViewPager.adapter!!.itemCount)

            val item = headerItem(activity, 0)
            assertFalse(item.isDownloaded)
            // Clicking a preview that is not yet downloaded fetches it from the server and saves
            // it at wallpaperPath plus its name. After that the item reports itself as downloaded.
            item.performClick()
            val saved = File(WallpaperBeanCache.wallpaperPath + beans[0].name)
            waitFor("the saved wallpaper") { saved.exists() }
            assertTrue(item.isDownloaded)
            assertNotNull(android.graphics.BitmapFactory.decodeFile(saved.path))

            val pages = activity.binding.downloadViewPager.getChildAt(0) as RecyclerView
            (pages.findViewHolderForAdapterPosition(0) as DownloadAdapter.DownloadHolder).button.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(WallpaperSetActivity::class.java.name, started.component!!.className)
            assertEquals(beans[0].name, (started.getSerializableExtra("extra_bean") as WallpaperBean).name)
        } finally {
            // The server is stopped even when an assertion fails, so the port is free for later
            // runs.
            server.stop()
        }
    }

    @Test
    fun noExtraFinishes() {
        // Without an extra_bean, the activity finishes right after setup.
        val activity = Robolectric.buildActivity(WallpaperDetailPagerActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun detailListsTenRelatedByTagAndStoresFavourites() {
        val opened = bean("Opened", "Blue")
        // There are twelve Blue beans and three Red ones. The related list must stop at 10 and
        // hold only Blue-tagged beans.
        repeat(12) { WallpaperBeanCache.beans.add(bean("Blue$it", "Blue", "Sea")) }
        repeat(3) { WallpaperBeanCache.beans.add(bean("Red$it", "Red")) }
        val activity = openPager(opened)
        val fragment = activity.supportFragmentManager.fragments
            .filterIsInstance<WallpaperDetailChildFragment>().first { it.wallpaperData.title == "Opened" }
        waitFor("related wallpapers") { fragment.adapter.itemCount == 10 }
        assertTrue(fragment.wallpaperDataBeans.all { "Blue" in it.tags })

        // The first click adds a favourite and raises the count shown from 5 to 6; the second
        // click undoes both.
        fragment.binding.favorite.performClick()
        assertTrue(WallpaperBeanCache.isFavorite(app, "Opened"))
        assertEquals("6", fragment.binding.favoriteCount.text.toString())
        fragment.binding.favorite.performClick()
        assertFalse(WallpaperBeanCache.isFavorite(app, "Opened"))
        assertEquals("5", fragment.binding.favoriteCount.text.toString())

        idle()
        val item = (fragment.binding.relatedList.findViewHolderForAdapterPosition(0)
                as WallpaperDetailChildFragment.BindingViewHolder).binding as WallpaperItemBinding
        val related = fragment.wallpaperDataBeans[0]
        item.favorite.performClick()
        assertTrue(WallpaperBeanCache.isFavorite(app, related.title))

        // Without a purchase, tapping a related thumbnail shows a dialog and starts nothing. After
        // setPurchased, the same tap opens that related wallpaper.
        item.thumbnail.performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
        PrimeActivity.setPurchased(app, true)
        item.thumbnail.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(related.title, (started.getSerializableExtra("extra_bean") as WallpaperBean).title)
    }

    @Test
    fun relatedListChangesOnlyOnTheMainThread() {
        val gate = CountDownLatch(1)
        // Each tag list blocks in contains() until the gate opens, which holds the
        // related-wallpaper filter on its background thread.
        repeat(3) {
            WallpaperBeanCache.beans.add(bean("Blue$it").apply {
                tags = object : ArrayList<String>(listOf("Blue")) {
                    override fun contains(element: String) = gate.await().let { super.contains(element) }
                }
            })
        }
        val activity = openPager(bean("Opened", "Blue"))
        val fragment = activity.supportFragmentManager.fragments
            .filterIsInstance<WallpaperDetailChildFragment>().first { it.wallpaperData.title == "Opened" }
        // After the gate opens, the filter can finish within the 300 ms sleep. The list still
        // stays empty, because its update waits for the main looper.
        gate.countDown()
        Thread.sleep(300)
        assertEquals(0, fragment.wallpaperDataBeans.size)
        waitFor("related wallpapers") { fragment.adapter.itemCount == 3 }
    }

    private fun openSetScreen(): WallpaperSetActivity {
        // The image is 1000×400. Scaled to the view height, it is wider than the view, which gives
        // the slide a horizontal range.
        val wide = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        WallpaperSetActivity.saveWallpaper(wide, "wide.png")
        val intent = Intent(app, WallpaperSetActivity::class.java)
            .putExtra("extra_bean", WallpaperBean().apply { name = "wide.png" })
        val activity = Robolectric.buildActivity(WallpaperSetActivity::class.java, intent).setup().visible().get()
        idle()
        return activity
    }

    /**
     * Sends a down at the first x, a move for each x after it, and an up at the last x, all at y =
     * 10 and with the same timestamp.
     */
    private fun drag(view: android.view.View, vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 10f, 0))
        for (x in xs.drop(1)) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs.last(), 10f, 0))
    }

    @Test
    fun slideMovesShownPartAndButtonSetsWallpaper() {
        val activity = openSetScreen()
        val image = activity.imageView
        // The hidden width is the scaled image width minus the view width. For example, with a
        // height of 800 the image is 2000 wide, and a 480-wide view leaves 1520.
        val extra = (1000f * image.height / 400 - image.width).toInt()
        assertTrue(extra > 0)
        val before = image.scrollX
        // Dragging the thumb left from 50 to 40 scrolls the shown part of the image left.
        drag(activity.slideButton, 50f, 40f)
        assertTrue(image.scrollX < before)

        activity.findViewById<android.view.View>(R.id.wp_set_button).performClick()
        // The wallpaper is set from the full 1000-pixel bitmap, not from the part that is shown.
        val set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertEquals(1000, set!!.width)
    }

    @Test
    fun slowDragMovesTheThumbAsFarAsTheFinger() {
        val activity = openSetScreen()
        val image = activity.imageView
        val before = image.scrollX
        // There are 41 steps of half a pixel, from 0 to 20. Each move is below one pixel, so the
        // steps must add up rather than be dropped.
        val steps = FloatArray(41) { it / 2f }
        drag(activity.slideButton, *steps)
        assertTrue(image.scrollX > before)
        // Dragging back along the same steps must return to exactly the starting scroll.
        drag(activity.slideButton, *steps.reversedArray())
        assertEquals(before, image.scrollX)
    }

    @Test
    fun slideClampsToTrack() {
        val activity = openSetScreen()
        val image = activity.imageView
        val extra = (1000f * image.height / 400 - image.width).toInt()
        // Drags far past either end stop at the hidden width and at 0.
        drag(activity.slideButton, 50f, 5000f)
        assertEquals(extra, image.scrollX)
        drag(activity.slideButton, 50f, -5000f)
        assertEquals(0, image.scrollX)
        // Half the thumb's track lands strictly inside the scroll range.
        drag(activity.slideButton, 0f, activity.slideButton.maxOffset / 2f)
        assertTrue(image.scrollX in 1 until extra)
    }

    @Test
    fun headerDragStartedOnAPreviewMovesBothPagers() {
        WallpaperBeanCache.beans.addAll(listOf(bean("Forest"), bean("Moon")))
        val activity = openPager(bean("Lake"))
        val header = activity.binding.wpHeaderRecyclerView
        val preview = headerItem(activity, 0)
        // The drag starts at the centre of the first preview and moves it 300 pixels left in ten
        // steps of 30. The looper is then idled for 2 seconds so the snap can settle.
        val x = preview.left + preview.width / 2f
        val y = preview.top + preview.height / 2f
        val t = SystemClock.uptimeMillis()
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..10) {
            header.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x - step * 30, y, 0))
            idle()
        }
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x - 300, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

        // The snapped header position must be past the first item, and both pagers must end on
        // that same position.
        val shown = header.getChildAdapterPosition((header.onFlingListener as WallpaperDetailSnapHelper).findSnapView(header.layoutManager)!!)
        assertTrue(shown > 0)
        assertEquals(shown, activity.binding.bottomViewPager.currentItem)
        assertEquals(shown, activity.binding.downloadViewPager.currentItem)
    }

    @Test
    fun computePageOffsetSkipsOneAttachedChildAndTwoItems() {
        val single = openPager(bean("Only"))
        // With one or two attached header children, computePageOffset gives null.
        assertEquals(1, single.binding.wpHeaderRecyclerView.childCount)
        assertNull(single.computePageOffset(true))

        WallpaperBeanCache.beans.add(bean("Second"))
        val two = openPager(bean("First"))
        assertEquals(2, two.binding.wpHeaderRecyclerView.childCount)
        assertNull(two.computePageOffset(true))

        WallpaperBeanCache.beans.add(bean("Third"))
        val three = openPager(bean("First"))
        // With three beans, the offset starts at page 0, and the first child has been scaled to
        // between 0.9425 and full size.
        val offset = three.computePageOffset(true)
        assertEquals(0, offset!!.first)
        val child = three.binding.wpHeaderRecyclerView.getChildAt(0)
        assertTrue(child.scaleX in 0.9425f..1f)
    }

    @Test
    fun rtlHeaderFractionStaysWithinOnePage() {
        // The RTL support flag is needed along with the ldrtl qualifier; without it, the header
        // stays left to right.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        RuntimeEnvironment.setQualifiers("+ldrtl")
        WallpaperBeanCache.beans.addAll(listOf(bean("Second"), bean("Third")))
        val activity = openPager(bean("First"))
        val header = activity.binding.wpHeaderRecyclerView
        assertEquals(View.LAYOUT_DIRECTION_RTL, header.layoutDirection)
        val offset = activity.computePageOffset(false)!!
        assertEquals(0, offset.first)
        // In RTL, the page fraction is about 1 and does not go past one page.
        assertEquals(1f, offset.second, 0.01f)
    }
}
