/*
 * Exercises ThemeDetailActivity against the local store server. It covers like toggling and its
 * stored counts, the recommended themes, downloading and unzipping a theme's zip, and the route a
 * prime theme takes to billing. Each test gets a fresh server on port 8765 and a temporary root
 * folder where downloads land, and loadConfig fills the theme config first when a test needs the
 * store's data. Background work is awaited by polling, with the main looper idled between checks.
 */
package com.welrovan.theme.store

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.binding.RecommendItemBinding
import com.welrovan.theme.store.beans.ThemeDataBean
import com.welrovan.theme.store.billing.PrimeActivity
import com.welrovan.theme.store.config.ThemeConfigService
import com.welrovan.theme.store.fragment.ThemeFragment
import com.welrovan.theme.store.util.PathUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StoreServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThemeDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: StoreServer? = null
    private lateinit var root: File

    @Before
    fun setUp() {
        // A new server per test, since one test restarts it with its own store folder.
        server = StoreServer.start(8765)
        Utils.init(app)
        root = Files.createTempDirectory("themes").toFile()
        PathUtils.rootPath = root.path + "/"
    }

    @After
    fun tearDown() {
        server?.stop()
        // Undoes the store folder override that recommendationsAreCappedAtTenTaggedFirst sets.
        System.clearProperty("store.dir")
        root.deleteRecursively()
    }

    /**
     * Idles before each check and checks again before the timeout assert, so a condition met on
     * the last idle still passes; it gives up after fifteen seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun loadConfig() {
        var arrived = false
        val listener = Runnable { arrived = true }
        // Registered before the request so a fast reply cannot be missed, and removed afterwards
        // because the listener list is shared.
        ThemeConfigService.listeners.add(listener)
        ThemeConfigService.requestConfig(app)
        waitFor("theme config") { arrived }
        ThemeConfigService.listeners.remove(listener)
    }

    private fun bean(name: String, likes: Int, prime: Boolean, vararg tags: String) = ThemeDataBean().apply {
        themeName = name
        likeCount = likes
        isPrime = prime
        tagCategory.addAll(tags)
        previews.add(ThemeStoreHelper.resolveUrl("previews/${name.lowercase()}_1.png"))
        previews.add(ThemeStoreHelper.resolveUrl("previews/${name.lowercase()}_2.png"))
        zipUrl = ThemeStoreHelper.resolveUrl("themes/$name.zip")
        // The bean's folder path is the temporary root, where the download test expects the theme
        // folder to appear.
        imgFilePath = PathUtils.rootPath
    }

    private fun open(bean: ThemeDataBean): ThemeDetailActivity {
        val intent = Intent(app, ThemeDetailActivity::class.java).putExtra("theme_data", bean)
        val activity = Robolectric.buildActivity(ThemeDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun likeToggleIsStoredAndReopensFromTheThemeTab() {
        loadConfig()
        val store = Robolectric.buildActivity(SimpleStoreActivity::class.java).setup()
        val tab = store.get().supportFragmentManager.findFragmentByTag("THEME") as ThemeFragment
        // The store's config gives Ocean 128 likes, which the detail screen starts from.
        assertEquals(128, tab.items.single { it.themeName == "Ocean" }.likeCount)
        store.pause()
        val activity = open(bean("Ocean", 128, false, "Blue", "Simple"))

        // Liking adds one to the shown count and stores both the favourite flag and the new count.
        activity.binding.favoriteButton.performClick()
        assertEquals("129", activity.binding.likeCountView.text.toString())
        assertTrue(ThemeStoreHelper.isFavorite(app, "Ocean"))
        assertEquals(129, ThemeStoreHelper.getLikeCount(app, "Ocean", 0))

        store.resume()
        // The tab's bean still holds the store's 128, so the reopened screen showing 129 proves
        // the stored count wins when it is one more than the store's.
        ThemeDetailActivity.start(store.get(), tab.items.single { it.themeName == "Ocean" })
        val reopened = Robolectric.buildActivity(ThemeDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("129", reopened.binding.likeCountView.text.toString())
        assertEquals(R.drawable.toutiao_like_pressed, shadowOf(reopened.binding.favoriteButton.drawable).createdFromResId)

        // Unliking on the first screen takes the count back to 128 and clears the flag.
        activity.binding.favoriteButton.performClick()
        assertEquals("128", activity.binding.likeCountView.text.toString())
        assertFalse(ThemeStoreHelper.isFavorite(app, "Ocean"))
        assertEquals(128, ThemeStoreHelper.getLikeCount(app, "Ocean", 0))
    }

    @Test
    fun recommendationsShareTagsFirstAndSkipThemesOnDisk() {
        loadConfig()
        // A Forest folder on disk counts as installed, so Forest is left out; Ocean, the theme on
        // show, is left out too, leaving Sunset and Royal in that order.
        File(root, "Forest").mkdirs()
        val activity = open(bean("Ocean", 128, false, "Blue", "Simple"))
        waitFor("recommendations") { activity.recommendBeans.size == 2 }
        assertEquals(listOf("Sunset", "Royal"), activity.recommendBeans.map { it.themeName })
    }

    @Test
    fun recommendationsAreCappedAtTenTaggedFirst() {
        server?.stop()
        // A custom config of twelve themes tagged Simple and three tagged Odd, served after the
        // server is restarted with store.dir pointing here.
        val store = File(root, "store").apply { mkdirs() }
        val themes = (1..12).map { """{"theme_name":"Tagged$it","theme_like":1,"tag_category":["Simple"]}""" } +
            (1..3).map { """{"theme_name":"Other$it","theme_like":1,"tag_category":["Odd"]}""" }
        File(store, "theme_config.json").writeText("""{"themes":[${themes.joinToString(",")}]}""")
        System.setProperty("store.dir", store.path)
        server = StoreServer.start(8765)
        loadConfig()

        val activity = open(bean("Ocean", 128, false, "Simple"))
        waitFor("recommendations") { activity.recommendBeans.size == 10 }
        assertEquals(10, activity.recommendBeans.size)
        // With twelve matches for Ocean's one tag, the cap of ten is filled by tagged themes
        // alone.
        assertTrue(activity.recommendBeans.all { it.themeName.startsWith("Tagged") })
    }

    @Test
    fun recommendationsAreAddedOnTheMainThread() {
        loadConfig()
        val threads = mutableSetOf<Thread>()
        val spy = object : ArrayList<ThemeDataBean>() {
            override fun addAll(elements: Collection<ThemeDataBean>) = super.addAll(elements).also { threads += Thread.currentThread() }
        }
        val controller = Robolectric.buildActivity(ThemeDetailActivity::class.java,
            Intent(app, ThemeDetailActivity::class.java).putExtra("theme_data", bean("Ocean", 128, false, "Simple")))
        // Swapped in through reflection after the activity object exists but before setup runs
        // onCreate, so the activity fills the spy.
        ThemeDetailActivity::class.java.getDeclaredField("recommendBeans").apply { isAccessible = true }.set(controller.get(), spy)
        controller.setup()
        waitFor("recommendations") { spy.size == 3 }
        // Robolectric runs the test on the main looper's thread, so seeing only this thread means
        // every addAll happened on the main thread.
        assertEquals(setOf(Thread.currentThread()), threads)
    }

    @Test
    fun storedLikeCountIsResetUnlessItIsTheStoresOrOneMore() {
        // Counts stored before the config loads: Forest's 70 and Royal's 150 are replaced by the
        // store's 57 and 210 and saved back, while Sunset's 97 stays because it is the store's
        // count or one more.
        ThemeStoreHelper.saveLikeCount(app, "Sunset", 97)
        ThemeStoreHelper.saveLikeCount(app, "Forest", 70)
        ThemeStoreHelper.saveLikeCount(app, "Royal", 150)
        loadConfig()
        val activity = open(bean("Ocean", 128, false, "Blue", "Simple"))
        waitFor("recommendations") { activity.recommendBeans.size == 3 }

        val rv = activity.binding.recommendRecycler
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val shown = activity.recommendBeans.indices.associate { i ->
            val holder = adapter.createViewHolder(rv, 0)
            adapter.bindViewHolder(holder, i)
            val item = (holder as ThemeDetailActivity.RecommendViewHolder).binding as RecommendItemBinding
            activity.recommendBeans[i].themeName to item.likeCount.text.toString()
        }
        assertEquals(mapOf("Sunset" to "97", "Forest" to "57", "Royal" to "210"), shown)
        assertEquals(97, ThemeStoreHelper.getLikeCount(app, "Sunset", 0))
        assertEquals(57, ThemeStoreHelper.getLikeCount(app, "Forest", 0))
        assertEquals(210, ThemeStoreHelper.getLikeCount(app, "Royal", 0))
    }

    @Test
    fun downloadUnzipsTheThemeIntoItsFolder() {
        val activity = open(bean("Ocean", 128, false, "Blue", "Simple"))
        activity.binding.applyButton.performClick()

        // The stub zip gives each file's expected size.
        val entries = ZipFile("stubs/server/store/themes/Ocean.zip").use { zip ->
            zip.entries().toList().filter { !it.isDirectory }.associate { it.name to it.size }
        }
        assertTrue(entries.isNotEmpty())
        val dir = File(root, "Ocean")
        // Waits until every file in the theme folder has its full size. File.length() is 0 for a
        // missing file, so a partial unzip keeps the wait going.
        waitFor("unzipped theme") { entries.all { (name, size) -> File(dir, name).length() == size } }
        assertEquals(3, activity.binding.applyButton.getState())
        // Once the theme is unzipped, the button shows the preview text, and a second click opens
        // the preview screen.
        assertEquals(app.getString(R.string.preview_button), activity.binding.applyButton.text.toString())
        assertTrue(activity.isDownloaded())

        activity.binding.applyButton.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ThemePreviewActivity::class.java.name, next.component?.className)
        assertEquals("Ocean", (next.getSerializableExtra("theme_data") as ThemeDataBean).themeName)
    }

    @Test
    fun zipTheStoreLacksLeavesNoThemeFolder() {
        val activity = open(bean("Missing", 1, false, "Blue"))
        activity.binding.applyButton.performClick()
        waitFor("download") { activity.binding.applyButton.getState() == 0 }
        val unzipped = CountDownLatch(1)
        // The serial executor runs tasks one after another, so this marker task finishing means
        // any unzip queued before it has also finished.
        AsyncTask.SERIAL_EXECUTOR.execute { unzipped.countDown() }
        assertTrue(unzipped.await(10, TimeUnit.SECONDS))
        assertFalse(File(root, "Missing").exists())
        assertFalse(activity.isDownloaded())
    }

    @Test
    fun droppedDownloadIsNotMarkedDoneOrUnzipped() {
        val zip = File("stubs/server/store/themes/Ocean.zip").readBytes()
        // Port 0 picks any free port. The thread serves one request with a header promising the
        // whole zip but sends only half its bytes, then closes.
        val socket = ServerSocket(0)
        thread {
            socket.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${zip.size}\r\n\r\n".toByteArray() + zip.copyOf(zip.size / 2))
            }
        }
        val activity = open(bean("Ocean", 128, false, "Blue").apply { zipUrl = "http://127.0.0.1:${socket.localPort}/Ocean.zip" })
        activity.binding.applyButton.performClick()
        // Waits until the button leaves state 1; the truncated body must then put it back at 0,
        // with the download text and no theme folder.
        waitFor("download") { activity.binding.applyButton.getState() != 1 }
        socket.close()
        assertEquals(0, activity.binding.applyButton.getState())
        assertEquals(app.getString(R.string.theme_detail_download), activity.binding.applyButton.text.toString())
        assertFalse(File(root, "Ocean").exists())
    }

    @Test
    fun primeThemeForUnpaidUserGoesToBillingNotDownload() {
        val activity = open(bean("Royal", 210, true, "Luxury"))
        // For a user who has not paid, a prime theme must start the billing action instead of
        // downloading.
        activity.binding.applyButton.performClick()

        val next = shadowOf(app).nextStartedActivity
        assertEquals("com.welrovan.PrimeActivity", next.action)
        // The action is resolved through the package manager to PrimeActivity, so the manifest
        // must map it.
        assertEquals(PrimeActivity::class.java.name,
            app.packageManager.resolveActivity(next, 0)?.activityInfo?.name)
        assertEquals(0, activity.binding.applyButton.getState())
        assertFalse(File(root, "Royal.zip").exists())
        assertFalse(File(root, "Royal").exists())

        // Started with the same intent made explicit, the billing screen finishes during create
        // with RESULT_CANCELED, and the user stays not prime.
        val billing = Robolectric.buildActivity(PrimeActivity::class.java, Intent(next).setClass(app, PrimeActivity::class.java)).create().get()
        assertTrue(billing.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).resultCode)
        assertFalse(KKStoreTabHostActivity.isPrimeUser(app))
    }
}
