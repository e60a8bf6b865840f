/*
 * Checks how themes turn app icons into themed icons, under Robolectric. Before each test,
 * PathUtils.rootPath is pointed at a temporary folder and the sample Ocean images are written
 * there, so a ThemeIconLoader can load a theme by its folder name. Themed results are
 * BitmapDrawables. Tests compare or search the Robolectric shadow description of the bitmap, which
 * records the drawing done on it, instead of reading pixels. The appfilter tests swap the
 * Resources of the package context so the xml, raw and asset sources can be taken away one at a
 * time, and they read the private componentToDrawable map by reflection. The last tests call the
 * static composeIcon and the colour and bounds helpers directly.
 */
package com.welrovan.theme.store

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.Xml
import com.extra.iconshape.IconShape
import com.welrovan.theme.ThemeConfig
import com.welrovan.theme.store.util.ColorUtils
import com.welrovan.theme.store.util.HueComparator
import com.welrovan.theme.store.util.IconBoundsHelper
import com.welrovan.theme.store.util.PathUtils
import com.welrovan.theme.store.util.ThemeIconLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.StringReader
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

/**
 * Makes a w×h ARGB_8888 bitmap and sets every pixel from paint(x, y). By default every pixel is
 * color, so solid(Color.RED) is a 48×48 red square. When a paint lambda is passed, color is not
 * used.
 */
fun solid(color: Int, w: Int = 48, h: Int = 48, paint: (Int, Int) -> Int = { _, _ -> color }): Bitmap {
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    for (y in 0 until h) for (x in 0 until w) b.setPixel(x, y, paint(x, y))
    return b
}

/**
 * Creates the parent folders first, then writes the bitmap. Quality 90 only affects lossy formats
 * such as the JPEG wallpaper.
 */
fun Bitmap.saveTo(file: File, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) {
    file.parentFile!!.mkdirs()
    file.outputStream().use { compress(format, 90, it) }
}

/**
 * True when (x, y) is within r of (24, 24), the centre of the default 48×48 bitmap. For example,
 * (44, 24) is inside for r = 20 because 400 ≤ 400, and (45, 24) is outside.
 */
private fun inCircle(x: Int, y: Int, r: Int) = (x - 24) * (x - 24) + (y - 24) * (y - 24) <= r * r

/** The images of the sample theme "Ocean": back, mask (opaque outside a circle), upon (a ring), wallpaper. */
fun writeOcean(dir: File) {
    solid(0xFF1565C0.toInt()).saveTo(File(dir, "iconback.png"))
    // The mask is transparent inside radius 20 and opaque black outside, so only a central disc of
    // the icon stays visible.
    solid(0) { x, y -> if (inCircle(x, y, 20)) 0 else Color.BLACK }.saveTo(File(dir, "iconmask.png"))
    // The upon is a white ring: a point is white when its squared distance from the centre is
    // above 361 and at most 484, which is between radius 19 and 22.
    solid(0) { x, y -> if (inCircle(x, y, 22) && !inCircle(x, y, 19)) Color.WHITE else 0 }.saveTo(File(dir, "iconupon.png"))
    // The wallpaper is 60×100 and is the only image saved as JPEG.
    solid(Color.CYAN, 60, 100).saveTo(File(dir, "wallpaper.jpg"), Bitmap.CompressFormat.JPEG)
}

@RunWith(RobolectricTestRunner::class)
class ThemeIconLoaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The same component is passed to getIconDrawable for every themed icon in this class.
     */
    private val app = ComponentName("com.a", "com.a.Main")

    @Before
    fun setUp() {
        // The root ends with a separator, and writeOcean fills the Ocean folder under that same
        // root, which is where loadTheme is asked to look.
        PathUtils.rootPath = tmp.root.path + "/"
        writeOcean(File(tmp.root, "Ocean"))
    }

    /**
     * Builds a fresh loader with true as its second constructor argument and loads the named theme
     * through the application context.
     */
    private fun loader(theme: String = "Ocean") = ThemeIconLoader(ctx, true).apply { loadTheme(ctx, theme) }

    /**
     * Themes the icon for the given label and component and unwraps the bitmap. The cast throws if
     * the loader returns anything other than a BitmapDrawable.
     */
    private fun themed(loader: ThemeIconLoader, icon: Bitmap, label: String = "Alpha") =
        (loader.getIconDrawable(ctx, BitmapDrawable(ctx.resources, icon), label, app) as BitmapDrawable).bitmap

    /**
     * Two equal descriptions mean the same sources were drawn in the same way, which lets tests
     * compare compositions as strings.
     */
    private fun described(b: Bitmap) = shadowOf(b).description

    @Test
    fun iconScaleIsClampedTo08And12() {
        // A two-coloured icon is used so that its placement and size show up in the description.
        val icon = solid(Color.RED) { x, _ -> if (x < 24) Color.RED else Color.GREEN }
        fun shaped(configure: ThemeIconLoader.() -> Unit) =
            described(themed(loader().apply { setIconShape(IconShape.CIRCLE); configure() }, icon))

        // A stored scale of 1.5 is read when the theme loads. Because it must equal an explicit
        // 1.2, values above the range are cut to 1.2.
        ctx.getSharedPreferences(ThemeConfig.PREFS_NAME, 0).edit().putFloat(ThemeConfig.KEY_ICON_SCALE, 1.5f).commit()
        val fromPreference = shaped { }
        assertEquals(shaped { setIconScale(1.2f) }, fromPreference)
        // A scale of 0.1 is raised to the lower limit, so it gives the same result as 0.8.
        assertEquals(shaped { setIconScale(0.8f) }, shaped { setIconScale(0.1f) })
        // This makes sure the scale really changes the output; otherwise the two equalities above
        // would pass even if scale were ignored.
        assertNotEquals(shaped { setIconScale(1.0f) }, fromPreference)
    }

    @Test
    fun appfilterFallsBackToAssetsCopy() {
        val base = ctx
        // The package context reports id 0 for any xml resource, so no xml appfilter can be found.
        // Other resource types are passed to the real resources.
        val noXml = object : ContextWrapper(base) {
            override fun createPackageContext(packageName: String, flags: Int): Context = object : ContextWrapper(base) {
                @Suppress("DEPRECATION")
                private val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
                    override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
                        if (defType == "xml") 0 else base.resources.getIdentifier(name, defType, defPackage)
                }

                override fun getResources(): Resources = res
            }
        }
        val loader = ThemeIconLoader(ctx, true)
        loader.loadTheme(noXml, "Ocean")
        val field = ThemeIconLoader::class.java.getDeclaredField("componentToDrawable").apply { isAccessible = true }
        val map = field.get(loader) as Map<*, *>
        // The settings component still maps to "settings", so the map was filled from the
        // appfilter asset after the xml lookup failed.
        assertEquals("settings", map["ComponentInfo{com.android.settings/com.android.settings.Settings}"])
    }

    /**
     * Loads Ocean through a package context whose xml appfilter is [xml] (null: missing), with no
     * appfilter asset and [raw] as the raw one. Gives the component map, or null if the load fails.
     */
    private fun loadThrough(xml: String?, raw: String = ""): Map<*, *>? {
        // Every raw id lookup returns 1, and openRawResource ignores the id and returns the raw
        // text.
        val pkg = object : ContextWrapper(ctx) {
            @Suppress("DEPRECATION")
            private val res = object : Resources(ctx.assets, ctx.resources.displayMetrics, ctx.resources.configuration) {
                override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
                    if (defType == "raw") 1 else super.getIdentifier(name, defType, defPackage)
                override fun getXml(id: Int): XmlResourceParser {
                    // With xml null, getXml throws NotFoundException, which is what a missing xml
                    // appfilter looks like.
                    val p = Xml.newPullParser().apply { setInput(StringReader(xml ?: throw Resources.NotFoundException())) }
                    // A dynamic proxy turns a plain pull parser into an XmlResourceParser. Each
                    // call is forwarded by reflection to the method of the same name and parameter
                    // types on the parser.
                    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a ->
                        p.javaClass.getMethod(m.name, *m.parameterTypes).invoke(p, *(a ?: arrayOf()))
                    } as XmlResourceParser
                }
                override fun openRawResource(id: Int) = raw.byteInputStream()
            }
            override fun getResources(): Resources = res
            // The system assets are used here so that this package context supplies no appfilter
            // asset.
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        val loader = ThemeIconLoader(ctx, true)
        var map: Map<*, *>? = null
        // The load runs on a daemon thread that is joined for at most 5 seconds. A hanging load
        // then leaves map null instead of stalling the whole test run.
        thread(isDaemon = true) {
            loader.loadTheme(object : ContextWrapper(ctx) {
                override fun createPackageContext(packageName: String, flags: Int): Context = pkg
            }, "Ocean")
            // map is only assigned if loadTheme returns normally, so a thrown exception makes
            // loadThrough return null.
            map = ThemeIconLoader::class.java.getDeclaredField("componentToDrawable").apply { isAccessible = true }.get(loader) as Map<*, *>
        }.join(5000)
        return map
    }

    @Test
    fun appfilterTagThatFailsIsSkipped() {
        // The bare scale tag comes first. The item after it must still be read, so a failing tag
        // cannot stop the rest of the parse.
        assertEquals("d", loadThrough("<resources><scale/><item component=\"c\" drawable=\"d\"/></resources>")?.get("c"))
    }

    @Test
    fun fallbackAppfilterWithoutBackUponOrMask() {
        // The xml appfilter is missing, so the mapping can only come from the raw resource.
        assertEquals("d", loadThrough(null, "<resources><item component=\"c\" drawable=\"d\"/></resources>")?.get("c"))
    }

    @Test
    fun oneBackPerFirstLetterAndComposedUnderMaskAndUpon() {
        val loader = loader()
        val back = loader.getRandomBackDrawable("com.a") as BitmapDrawable
        // Pixel (20, 0) lies outside the mask circle, and it keeps the plain colour written to
        // iconback.png.
        assertEquals(0xFF1565C0.toInt(), back.bitmap.getPixel(20, 0))
        // Ocean has a single iconback, so every package, including an empty name, gets the same
        // drawable instance.
        assertSame(back, loader.getRandomBackDrawable("com.b"))
        assertSame(back, loader.getRandomBackDrawable(""))
        // The composed icon's description names both the back and the upon files.
        val result = described(themed(loader, solid(Color.RED)))
        assertTrue(result, result.contains("iconback.png"))
        assertTrue(result, result.contains("iconupon.png"))
    }

    @Test
    fun colourBackAndUponPickedByCircularHue() {
        // The Sunset theme has a mask, eight coloured backs and only two coloured upons (red and
        // blue). All of them are named iconback_<colour>_type_var_shape.png or
        // iconupon_<colour>_type_var_shape.png.
        val dir = File(tmp.root, "Sunset")
        solid(0) { x, y -> if (inCircle(x, y, 20)) 0 else Color.BLACK }.saveTo(File(dir, "iconmask.png"))
        val backs = mapOf("red" to Color.RED, "yellow" to Color.YELLOW, "green" to Color.GREEN, "cyan" to Color.CYAN,
            "blue" to Color.BLUE, "purple" to Color.MAGENTA, "white" to Color.WHITE, "black" to Color.BLACK)
        backs.forEach { (name, c) -> solid(c).saveTo(File(dir, "iconback_${name}_type_var_shape.png")) }
        listOf("red" to Color.RED, "blue" to Color.BLUE).forEach { (name, c) ->
            solid(0) { x, y -> if (inCircle(x, y, 22) && !inCircle(x, y, 19)) c else 0 }.saveTo(File(dir, "iconupon_${name}_type_var_shape.png"))
        }
        val loader = loader("Sunset")
        // Each pick themes a solid icon of the given hue, with saturation and value both 0.9.
        fun pick(hue: Float) = described(themed(loader, solid(Color.HSVToColor(floatArrayOf(hue, 0.9f, 0.9f)))))

        // Hue 350 is 10 from red (0) when going round the circle, and 50 from magenta (300), so
        // red is chosen for both back and upon.
        val nearRed = pick(350f)
        assertTrue(nearRed, nearRed.contains("iconback_red_") && nearRed.contains("iconupon_red_"))
        val blue = pick(235f)
        assertTrue(blue, blue.contains("iconback_blue_") && blue.contains("iconupon_blue_"))
        // For hue 200, cyan (180) is 20 away and is the nearest back. Among the upons, red is 160
        // away and blue (240) is only 40 away, so back and upon can differ.
        val cyan = pick(200f)
        assertTrue(cyan, cyan.contains("iconback_cyan_") && cyan.contains("iconupon_blue_"))

        // With target 350, the circular distances are 0→10, 320→30, 60→70, 300→50 and so on. The
        // sort therefore begins 0, 320, 60.
        val keys = arrayListOf(0, 60, 120, 180, 240, 320)
        keys.sortWith(HueComparator(null, 350))
        assertEquals(listOf(0, 320, 60), keys.take(3))
    }

    @Test
    fun colourBackAndUponWithoutMatchOrPlainFallback() {
        val dir = File(tmp.root, "Ember")
        solid(Color.RED).saveTo(File(dir, "iconback_red_type_var_shape.png"))
        solid(Color.RED).saveTo(File(dir, "iconupon_red_type_var_shape.png"))
        // Ember has only a red back and upon, with no mask and no plain iconback. A black icon
        // must still get a drawable rather than a failure.
        assertNotNull(loader("Ember").getIconDrawable(ctx, BitmapDrawable(ctx.resources, solid(Color.BLACK)), "Alpha", app))
    }

    @Test
    fun composeIconReturnsUponOrNullAndRecyclesTheIcon() {
        val upon = solid(Color.WHITE)
        val back = solid(Color.BLUE)
        val recycled = solid(Color.RED).apply { recycle() }
        // When back is null or recycled, the upon bitmap itself is returned, not a copy.
        assertSame(upon, ThemeIconLoader.composeIcon(ctx, null, solid(Color.RED), upon, null, 1f, 1f, false))
        assertSame(upon, ThemeIconLoader.composeIcon(ctx, recycled, solid(Color.RED), upon, null, 1f, 1f, false))
        // A null or recycled icon, or a recycled upon, makes composeIcon return null.
        assertNull(ThemeIconLoader.composeIcon(ctx, back, null, upon, null, 1f, 1f, false))
        assertNull(ThemeIconLoader.composeIcon(ctx, back, recycled, upon, null, 1f, 1f, false))
        assertNull(ThemeIconLoader.composeIcon(ctx, back, solid(Color.RED), recycled, null, 1f, 1f, false))

        val icon = solid(Color.RED, 40, 40)
        // With the last flag true, the source icon is recycled, and the result is 40 wide like the
        // icon rather than 48 like back and upon.
        val result = ThemeIconLoader.composeIcon(ctx, back, icon, upon, null, 1f, 1f, true)!!
        assertTrue(icon.isRecycled)
        assertEquals(40, result.width)
    }

    @Test
    fun colourAndBoundsHelpers() {
        // 40 of the 48 columns are red, so red is the dominant colour.
        val mostlyRed = solid(Color.RED) { x, _ -> if (x < 40) Color.RED else Color.BLUE }
        assertEquals(Color.RED, ColorUtils.getDominantColor(mostlyRed))
        val stripes = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)
        val striped = solid(0) { x, _ -> stripes[x % stripes.size] }
        // Six colours in equal stripes give no dominant one, and the expected result is a fixed
        // value rather than any stripe colour.
        assertEquals(0xFF123456.toInt(), ColorUtils.getDominantColor(striped))
        // Half black and half white averages 127.5 per channel. The expected 127 shows that the
        // fraction is dropped.
        assertEquals(Color.rgb(127, 127, 127), ColorUtils.getAverageColor(solid(0) { x, _ -> if (x < 24) Color.BLACK else Color.WHITE }))
        assertEquals(Color.WHITE, ColorUtils.getAverageColor(solid(Color.WHITE)))
        // x = 48 is one past the last column, and getPixelColor returns 0 for it instead of
        // throwing.
        assertEquals(0, ColorUtils.getPixelColor(mostlyRed, 48, 0))

        val helper = IconBoundsHelper.getInstance(ctx)
        // Green fills columns 5–29 and rows 8–19, so the bounds are Rect(5, 8, 30, 20): right and
        // bottom are one past the last opaque pixel.
        val content = solid(0, 40, 40) { x, y -> if (x in 5..29 && y in 8..19) Color.GREEN else 0 }
        assertEquals(Rect(5, 8, 30, 20), helper.getBounds(content)[0])
        // A fully transparent bitmap gives empty bounds.
        assertTrue(helper.getBounds(solid(0))[0].isEmpty)
        assertTrue(helper.getMaxSize() >= 192)
    }
}
