/*
 * Turns app icons into themed icons from a theme package's appfilter resources. loadTheme must run
 * first: it sets the theme context, optionally reads the drawable list, and calls loadAppFilter,
 * which fills the component map, the back/upon/mask drawable lists, name-keyed maps, color-keyed
 * sets and the scale. getIconDrawable then chooses per icon among a shape-renderer path, a
 * back-plus-mask composition through composeIcon, and mask-only or mask-plus-overlay paths. The
 * static maskBounds, offsetX, offsetY and cachedMaskDrawable are shared by all instances and are
 * measured only while maskBounds has zero width.
 */
package com.welrovan.theme.store.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.core.content.res.ResourcesCompat;

import com.extra.iconshape.EdgeInfo;
import com.extra.iconshape.IconShape;
import com.extra.iconshape.IconShapeRenderer;
import com.extra.iconshape.IconShapeUtils;
import com.extra.iconshape.RenderOptions;
import com.welrovan.theme.ThemeConfig;
import com.welrovan.theme.store.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeIconLoader {
    /**
     * Bounds of the inverted mask, grown by one pixel on each side. A zero width means not yet
     * measured. Both composeIcon and getIconDrawable test and fill it, and because it is static, a
     * later theme with a different mask keeps the first measurement.
     */
    private static Rect maskBounds = new Rect();
    /**
     * Horizontal shift of the mask's measured region centre from the mask centre, as a fraction of
     * mask width. It is set only in composeIcon's measuring step. It is later multiplied by the
     * output width to move the icon.
     */
    public static float offsetX = 0.0f;
    public static float offsetY = 0.0f;
    /**
     * Set in loadTheme to the package name of the context passed in, so every resource lookup by
     * name targets that package.
     */
    private String themePackage;
    private Context themeContext, appContext;
    /**
     * componentToDrawable is keyed by component when componentFirst is true and by drawable name
     * otherwise. calendarPrefixes maps a calendar component to its prefix. existingComponents
     * marks components whose item drawable is ios_theme_clock.
     */
    private HashMap<String, String> componentToDrawable, calendarPrefixes, existingComponents;
    /**
     * Set only when every loaded iconback averages to exactly white. getIconDrawable then tints it
     * with the icon's color.
     */
    private Drawable defaultBack;
    /**
     * Filled from the first iconback and iconupon tags only. getRandomBackDrawable and
     * getRandomUponDrawable pick from them.
     */
    private ArrayList<Drawable> backDrawables, uponDrawables;
    /**
     * These maps are keyed by the attribute value, which is the drawable name. parseAppFilterXml
     * reads them at its end to build layers.
     */
    private final HashMap<String, Drawable> backByName = new HashMap<>();
    private final HashMap<String, Drawable> maskByName = new HashMap<>();
    private final HashMap<String, Drawable> uponByName = new HashMap<>();
    /**
     * The first loadable attribute of the iconmask tag. getIconDrawable casts it to
     * BitmapDrawable.
     */
    private Drawable maskDrawable;
    /**
     * Drawable names and category markers from xml/drawable, in document order. Each category
     * marker is "<>" followed by its title.
     */
    private ArrayList<String> drawableNames;

    /**
     * Appended to at the end of each pull parse and never cleared here, so reloading adds more
     * entries.
     */
    private ArrayList<IconLayer> layers = new ArrayList<>();
    /**
     * An inverted mask bitmap created only in getIconDrawable's measuring step. Each use changes
     * its color filter and xfermode in place.
     */
    private static BitmapDrawable cachedMaskDrawable = null;
    /**
     * iconScale is clamped to [0.8, 1.2] by the constructor and setIconScale. scale comes from the
     * appfilter scale tag and starts at 1.0.
     */
    private float iconScale, scale = 1.0f;
    /**
     * Keyed by drawable name. Lookups use fixed names such as iconback_red_type_var_shape, so
     * entries with other names are never chosen.
     */
    private HashMap<String, Drawable> backColorDrawables, uponColorDrawables;
    private DocumentBuilder xmlBuilder;
    private Random random;
    /**
     * Keyed by the first character of the package or component name, so all names with the same
     * first letter share a drawable.
     */
    private HashMap<String, Drawable> backCache, uponCache;
    /**
     * The hue caches map the anchor hues 0, 60, 120, 180, 240 and 320 to color drawables. They are
     * filled once, on first use, and never reset. The key lists are re-sorted on each call by
     * distance to the icon's hue.
     */
    private final SparseArray<Drawable> backHueCache = new SparseArray<>();
    private final ArrayList<Integer> backHueKeys = new ArrayList<>();
    private final SparseArray<Drawable> uponHueCache = new SparseArray<>();
    private final ArrayList<Integer> uponHueKeys = new ArrayList<>();
    private IconShape iconShape;
    private String themeKey;
    private final IconShapeRenderer shapeRenderer;
    /**
     * True keys the component map by component name. False keys it by drawable name and requires a
     * non-empty drawable list before appfilter is read.
     */
    private final boolean componentFirst;
    /**
     * Builds the DOM parser used by the asset fallback; it stays null if configuration fails.
     * Creates the shape renderer at the display density with a 48dp icon size, and reads the
     * configured icon scale clamped to [0.8, 1.2]. For example, a stored 1.5 becomes 1.2.
     */
    public ThemeIconLoader(Context context, boolean componentFirst) {
        try {
            xmlBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {}
        this.componentFirst = componentFirst;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dpiForShapeRenderer = dm.densityDpi;
        this.shapeRenderer = new IconShapeRenderer(context, dpiForShapeRenderer, DisplayUtils.dpToPx(context, 48.0f));
        Utils.Companion.init(context);
        iconScale = ThemeConfig.getIconScale(context);
        iconScale = Math.max(0.8f, Math.min(1.2f, iconScale));
    }

    /**
     * Resets only the three string maps. The drawable lists, the name maps, the mask and
     * defaultBack are not reset, and both parse paths skip a tag whose target is already set, so
     * drawables from an earlier load stay in place.
     */
    private void loadAppFilter(String file) throws IOException, SAXException {
        if (componentToDrawable == null) componentToDrawable = new HashMap<>(20);
        else componentToDrawable.clear();

        if (calendarPrefixes == null) calendarPrefixes = new HashMap<>(20);
        else calendarPrefixes.clear();

        if (existingComponents == null) existingComponents = new HashMap<>(20);
        else existingComponents.clear();

        // The res/xml pull parse is tried first. The DOM parse below runs only when that throws,
        // for example when the named xml resource doesn't exist. The fallback reads
        // assets/appfilter.xml, or the raw resource appfilter when the asset can't be opened.
        try {
            parseAppFilterXml(file);
        } catch (Exception ignored) {
            // If neither the asset nor the raw resource opens, in stays null and the parse below
            // fails, so the exception leaves loadAppFilter.
            InputStream in = null;
            try {
                in = themeContext.getAssets().open("appfilter.xml");
            } catch (Exception e) {
                try {
                    int res = themeContext.getResources().getIdentifier("appfilter", "raw", themePackage);
                    in = themeContext.getResources().openRawResource(res);
                } catch (Exception e2) {}
            }

            Document doc;
            try (InputStream stream = in) {
                doc = xmlBuilder.parse(stream);
            }
            Element root = doc.getDocumentElement();
            NodeList items = root.getElementsByTagName("item");
            for (int i=0; i<items.getLength(); ++i) {
                Element item = (Element) items.item(i);
                String name = item.getAttribute("component");
                String value = item.getAttribute("drawable");
                // componentFirst picks the key direction, matching the pull parse. A repeated key
                // keeps its last value.
                if (componentFirst) {
                    componentToDrawable.put(name, value);
                } else {
                    componentToDrawable.put(value, name);
                }
            }

            NodeList calendars = root.getElementsByTagName("calendar");
            for (int i=0; i<calendars.getLength(); ++i) {
                Element item = (Element) calendars.item(i);
                String component = item.getAttribute("component");
                String prefix = item.getAttribute("prefix");
                calendarPrefixes.put(component, prefix);

                // In componentFirst mode all 31 puts share one key, so the component ends up
                // mapped to prefix plus 31. In the other mode, for prefix cal_, the keys cal_1
                // through cal_31 each map to the component.
                for (int j = 1; j <= 31; ++j) {
                    if (componentFirst) {
                        componentToDrawable.put(component, prefix + j);
                    } else {
                        componentToDrawable.put(prefix + j, component);
                    }
                }
            }

            // background
            NodeList backs = root.getElementsByTagName("iconback");
            // Only the first iconback element is read, if there is one, and only while backDrawables
            // is null. Every attribute value on it is taken as a drawable name, whatever the
            // attribute is called.
            if (backs.getLength() > 0 && backDrawables == null) {
                backDrawables = new ArrayList<>(4);
                PackageManager pm = themeContext.getPackageManager();
                Resources resources = null;
                try {
                    resources = pm.getResourcesForApplication(themePackage);
                } catch (PackageManager.NameNotFoundException e) {}

                Element back = (Element) backs.item(0);
                NamedNodeMap icons = back.getAttributes();
                for (int i=0; i<icons.getLength(); ++i) {
                    String name = icons.item(i).getNodeName();
                    String value = back.getAttribute(name);

                    // An unknown name yields id 0. loadDrawable then swallows the lookup failure
                    // and returns null, so that name is skipped.
                    int id = resources.getIdentifier(value, "drawable", themePackage);
                    Drawable backDrawable = loadDrawable(resources, id);
                    if (backDrawable != null) {
                        backDrawables.add(backDrawable);
                    }
                }
            }

            NodeList upons = root.getElementsByTagName("iconupon");
            if (upons.getLength() > 0 && uponDrawables == null) {
                uponDrawables = new ArrayList<>(4);
                PackageManager pm = themeContext.getPackageManager();
                Resources resources = null;
                try {
                    resources = pm.getResourcesForApplication(themePackage);
                } catch (PackageManager.NameNotFoundException e) {}

                Element upon = (Element) upons.item(0);
                NamedNodeMap icons = upon.getAttributes();
                for (int i=0; i<icons.getLength(); ++i) {
                    String name = icons.item(i).getNodeName();
                    String value = upon.getAttribute(name);

                    int id = resources.getIdentifier(value, "drawable", themePackage);
                    Drawable uponDrawable = loadDrawable(resources, id);
                    if (uponDrawable != null) {
                        uponDrawables.add(uponDrawable);
                    }
                }
            }

            // Only the first attribute of the first iconmask is read, and only while no mask is
            // loaded.
            NodeList masks = root.getElementsByTagName("iconmask");
            if (masks.getLength() > 0 && maskDrawable == null) {
                PackageManager pm = themeContext.getPackageManager();
                Resources resources = null;
                try {
                    resources = pm.getResourcesForApplication(themePackage);
                } catch (PackageManager.NameNotFoundException e) {}

                Element mask = (Element) masks.item(0);
                NamedNodeMap icons = mask.getAttributes();
                String name = icons.item(0).getNodeName();
                String value = mask.getAttribute(name);

                int id = resources.getIdentifier(value, "drawable", themePackage);
                maskDrawable = loadDrawable(resources, id);
            }

            // getElementsByTagName returns a list, never null. With no scale element, item(0) is
            // null, the exception is swallowed, and scale keeps its value.
            NodeList scales = root.getElementsByTagName("scale");
            if (scales != null) {
                try {
                    Element s = (Element) scales.item(0);
                    NamedNodeMap attrs = s.getAttributes();
                    String name = attrs.item(0).getNodeName();
                    String value = s.getAttribute(name);
                    scale = Float.parseFloat(value);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Draws the background, then the mask-cut icon, then the overlay onto a new bitmap the size of
     * iconBitmap. With no usable background it returns uponBitmap unchanged. A missing icon or a
     * recycled overlay gives null. On every path past those early returns, iconBitmap is recycled,
     * so callers pass a copy. scale seeds fitScale and drawIconRect; iconScale sets the inset of
     * orginDst.
     */
    public static Bitmap composeIcon(Context context, Bitmap backgroundBitmap, Bitmap iconBitmap, Bitmap uponBitmap, Bitmap maskDrawable, float scale, float iconScale, boolean handle) {
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            return uponBitmap;
        }
        if (iconBitmap == null || iconBitmap.isRecycled()) {
            return null;
        }
        if (uponBitmap != null && uponBitmap.isRecycled()) {
            return null;
        }

        int w = iconBitmap.getWidth();
        int h = iconBitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // 计算蒙版的有效区域
        boolean shouldScale = false;
        // White is drawn first and the mask is removed from it with DST_OUT, so white remains only
        // where the mask is transparent. That region is measured once per process. The offsets are
        // its centre relative to the mask centre. Example: a 192px mask with padded bounds left 19
        // and width 162 gives offsetX = (81 + 19) / 192 − 0.5 ≈ 0.021.
        if (maskBounds.width() == 0 && maskDrawable != null) {
            Bitmap maskBitmap = Bitmap.createBitmap(maskDrawable.getWidth(), maskDrawable.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawColor(Color.WHITE);
            Paint mPaint = new Paint();
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskDrawable, 0, 0, mPaint);

            Rect[] rects = IconBoundsHelper.getInstance(context).getBounds(maskBitmap); // 计算边界
            maskBounds = rects[0];
            maskBounds.top -= 1;
            maskBounds.left -= 1;
            maskBounds.right += 1;
            maskBounds.bottom += 1;

            offsetY = 1.0f * ((maskBounds.height() >> 1) + maskBounds.top) / maskDrawable.getHeight() - 0.5f;
            offsetX = 1.0f * ((maskBounds.width() >> 1) + maskBounds.left) / maskDrawable.getWidth() - 0.5f;
        }
        float fitScale = scale;
        // Each ratio divides the mask region's share of the mask by the icon content's share of
        // the icon. Example: a mask share of 162/192 = 0.84375, with content 120 wide in a 192px
        // icon and getMaxSize() at least 192, gives scaleX = 0.84375 / 0.625 = 1.35. The larger
        // ratio wins.
        if (maskBounds.width() != 0 && maskDrawable != null) {
            IconBoundsHelper helper = IconBoundsHelper.getInstance(context);

            Rect[] bounds = helper.getBounds(iconBitmap);
            float scaleX = maskBounds.width() * 1.0f / maskDrawable.getWidth()
                    / (bounds[0].width() * 1.0F / Math.min(helper.getMaxSize(), iconBitmap.getWidth()));
            float scaleY = maskBounds.height() * 1.0f / maskDrawable.getHeight()
                    / (bounds[0].height() * 1.0F / Math.min(helper.getMaxSize(), iconBitmap.getHeight()));
            fitScale = Math.max(scaleX, scaleY);

            // When getIconShapeInfo's first value is anything but 1.0, the fit is reduced by 20
            // percent. shouldScale then also skips the mask cutout and switches to the
            // crop-and-scale draw.
            if (DisplayUtils.getIconShapeInfo(iconBitmap)[0] != 1.0f) {
                shouldScale = true;
                fitScale *= 0.8f;
            }
        }

        // 图标和背景处理
        Canvas canvas = new Canvas(resultBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();

        int mw = backgroundBitmap.getWidth();
        int mh = backgroundBitmap.getHeight();
        // Icon size after fitting, rounded up. For example, 192 × 1.35 = 259.2 becomes 260.
        int tw = (int) Math.ceil(iconBitmap.getWidth() * fitScale);
        int th = (int) Math.ceil(iconBitmap.getHeight() * fitScale);

        Rect src = new Rect(0, 0, mw, mh);
        Rect dst = new Rect(0, 0, w, h);
        // Half of the unused fraction on each side. With a 192px icon and iconScale 0.9, inset is
        // 9 and orginDst spans 9 to 183. At 1.2, inset is −19, so the rect extends past the
        // canvas.
        int inset = (int) ((1 - iconScale) * iconBitmap.getWidth() / 2);
        Rect orginDst = new Rect(inset, inset, iconBitmap.getWidth() - inset, iconBitmap.getHeight() - inset);

        // A centred rect of the icon size times scale, used only on the shouldScale or no-mask
        // draw.
        int dw = (int) (iconBitmap.getWidth() * scale);
        int dh = (int) (iconBitmap.getHeight() * scale);
        Rect drawIconRect = new Rect((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);

        // The fitted icon is moved so its centre follows the mask region's centre. With w 192 and
        // offsetX 0.021, offX = ceil(4.03) = 5.
        int offX = 0, offY = 0;
        if (maskDrawable != null) {
            offY = (int) Math.ceil(h * offsetY);
            offX = (int) Math.ceil(w * offsetX);
        }
        // Despite its name, this rect is the destination on the mask canvas, into which the whole
        // icon is scaled.
        Rect iconSrc = new Rect(
                (w - tw) / 2 + offX,
                (h - th) / 2 + offY,
                (w + tw) / 2 + offX,
                (h + th) / 2 + offY
        );

        // With handle set, SRC_IN replaces the background's colors with the icon's dominant color
        // and keeps the background's alpha. When getDominantColor returns 0xFF123456, the average
        // color is used instead.
        if (handle) {
            int color = ColorUtils.getDominantColor(iconBitmap);
            if (color == 0xFF123456) color = ColorUtils.getAverageColor(iconBitmap);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(backgroundBitmap, src, dst, paint);
        // The filter is cleared so that the icon and overlay keep their own colors.
        paint.setColorFilter(null);
        Bitmap drawnIcon = iconBitmap;
        // The icon is drawn at its fitted, offset place on a fresh bitmap. Unless shouldScale is
        // set, the mask is then stretched over the full size with DST_OUT, which removes icon
        // pixels wherever the mask is opaque. The source icon is recycled here, and the copy takes
        // its place.
        if (maskDrawable != null && !maskDrawable.isRecycled()) {
            int width = iconBitmap.getWidth();
            int height = iconBitmap.getHeight();

            Bitmap maskResultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskResultBitmap);
            maskCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Paint mPaint = new Paint();
            int w2 = maskDrawable.getWidth();
            int h2 = maskDrawable.getHeight();
            maskCanvas.drawBitmap(iconBitmap, new Rect(0, 0, width, height), iconSrc, mPaint);
            if (!shouldScale) {
                Rect dst2 = new Rect(0, 0, width, height);
                Rect src2 = new Rect(0, 0, w2, h2);
                maskResultBitmap.setHasAlpha(true);
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                maskCanvas.drawBitmap(maskDrawable, src2, dst2, mPaint);
            }

            if (!iconBitmap.isRecycled()) {
                iconBitmap.recycle();
            }
            drawnIcon = maskResultBitmap;
        }

        // draw icon
        if (maskDrawable != null && !shouldScale) {
            // With a mask and no shouldScale, the whole masked bitmap goes into orginDst.
            // Otherwise the orginDst region is cropped from the icon and scaled into drawIconRect.
            canvas.drawBitmap(drawnIcon, null, orginDst, paint);
        } else {
            canvas.drawBitmap(drawnIcon, orginDst, drawIconRect, paint);
        }

        // draw overlay
        if (uponBitmap != null) {
            // The overlay is stretched to cover the whole output, whatever its own size.
            int width = uponBitmap.getWidth();
            int height = uponBitmap.getHeight();
            src = new Rect(0, 0, width, height);
            dst = new Rect(0, 0, w, h);
            canvas.drawBitmap(uponBitmap, src, dst, paint);
        }
        // When no mask was applied, this is where the input icon is recycled.
        if (!iconBitmap.isRecycled()) {
            iconBitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Walks the res/xml resource named file in the theme package with a pull parser and sends each
     * start tag to its branch. getXml throws for an unknown name, and loadAppFilter then uses its
     * DOM fallback. Tags that fill a list or mask are read only while their field is unset, and
     * per-drawable loads that fail are skipped.
     */
    private void parseAppFilterXml(String file) {
        int layoutId = themeContext.getResources().getIdentifier(file, "xml", themePackage);
        XmlResourceParser parser = themeContext.getResources().getXml(layoutId);
        Resources res = null;

        String pkgname = themePackage;

        // Starting at END_DOCUMENT means that a failure on the first next() skips the loop
        // entirely.
        int eventType = XmlPullParser.END_DOCUMENT;
        try {
            parser.next();
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                String tag = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (tag != null) {
                    if (tag.equals("item")) {
                        String componentName = parser.getAttributeValue(null, "component");
                        String drawableName = parser.getAttributeValue(null, "drawable");
                        // Only items whose drawable is ios_theme_clock are recorded in
                        // existingComponents, with the value "exist".
                        if (TextUtils.equals(drawableName, "ios_theme_clock")) {
                            existingComponents.put(componentName, "exist");
                        }
                        if (componentFirst) {
                            componentToDrawable.put(componentName, drawableName);
                        } else {
                            componentToDrawable.put(drawableName, componentName);
                        }
                    } else if (tag.equals("iconback")) {
                        // Only the first iconback tag is used; later ones hit this break. The
                        // break leaves the switch, and the parser still advances.
                        if (backDrawables != null) {
                            break;
                        }
                        int count = parser.getAttributeCount();
                        backDrawables = new ArrayList<>(count);
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            // A name with no resource id in the package is loaded through
                            // DisplayUtils.loadThemeDrawable for the current theme key instead.
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : loadDrawable(res, id);
                            if (d == null) continue;
                            if (d instanceof BitmapDrawable) {
                                // A bitmap back is dropped when ColorUtils.getPixelColor at x 20,
                                // y 0 returns 0. Non-bitmap backs are not tested.
                                int pixel = ColorUtils.getPixelColor(((BitmapDrawable) d).getBitmap(), 20, 0);
                                if (pixel == 0) {
                                    continue;
                                }
                            }

                            backByName.put(value, d);
                            backDrawables.add(d);
                        }
                        // defaultBack is set only when every back's average color is exactly
                        // white. Each back is cast to BitmapDrawable, so a non-bitmap back throws
                        // here, and the parse moves on to the next event without a defaultBack.
                        if (Utils.Companion.hasItems(backDrawables)) {
                            boolean b = true;
                            for (int i = 0; i < backDrawables.size(); i++) {
                                BitmapDrawable drawable = (BitmapDrawable) backDrawables.get(i);
                                int color = ColorUtils.getAverageColor(drawable.getBitmap());
                                if (color != Color.WHITE) {
                                    b = false;
                                    break;
                                }
                            }
                            if (b) {
                                defaultBack = backDrawables.get(0);
                            }
                        }
                    } else if (tag.equals("iconback_match")) {
                        // Match backs go only into backByName, not the random list, and every
                        // iconback_match tag is read.
                        int count = parser.getAttributeCount();
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : loadDrawable(res, id);
                            if (d == null) continue;
                            if (d instanceof BitmapDrawable) {
                                int pixel = ColorUtils.getPixelColor(((BitmapDrawable) d).getBitmap(), 20, 0);
                                if (pixel == 0) {
                                    continue;
                                }
                            }
                            backByName.put(value, d);
                        }
                    } else if (tag.equals("iconbackcolor")) {
                        // Only the first iconbackcolor tag fills the map. Its names are later
                        // looked up by fixed color names.
                        if (backColorDrawables != null) {
                            break;
                        }
                        int count = parser.getAttributeCount();
                        backColorDrawables = new HashMap<>();
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : loadDrawable(res, id);
                            if (d == null) continue;
                            backColorDrawables.put(value, d);
                        }
                    } else if (tag.equals("iconupon")) {
                        if (uponDrawables != null) {
                            break;
                        }
                        int count = parser.getAttributeCount();
                        uponDrawables = new ArrayList<>(count);
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : loadDrawable(res, id);
                            if (d == null) continue;
                            uponDrawables.add(d);
                            uponByName.put(value, d);
                        }
                    } else if (tag.equals("iconuponcolor")) {
                        if (uponColorDrawables != null) {
                            break;
                        }
                        int count = parser.getAttributeCount();
                        uponColorDrawables = new HashMap<>();
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            // Unlike the other tags, a name that resolves to a resource id gets
                            // null here and is skipped. Only names with id 0 are loaded, through
                            // loadThemeDrawable.
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : null;
                            if (d == null) continue;
                            uponColorDrawables.put(value, d);
                        }
                    } else if (tag.equals("iconmask")) {
                        if (maskDrawable != null) {
                            break;
                        }
                        int count = parser.getAttributeCount();
                        if (res == null) {
                            res = themeContext.getResources();
                        }
                        for (int i=0; i<count; ++i) {
                            String value = parser.getAttributeValue(i);
                            int id = res.getIdentifier(value, "drawable", pkgname);
                            Drawable d = id == 0 ? DisplayUtils.loadThemeDrawable(value, themeKey) : loadDrawable(res, id);
                            if (d == null) continue;
                            // Only attribute index 0 can set maskDrawable. If that one fails to
                            // load, maskDrawable stays null while later names still enter
                            // maskByName, so a later iconmask tag can set it.
                            if (i == 0) {
                                maskDrawable = d;
                            }
                            maskByName.put(value, d);
                        }
                    } else if (tag.equals("scale")) {
                        // Only the first attribute's value is read. Text that isn't a float leaves
                        // scale unchanged.
                        String value = parser.getAttributeValue(0);
                        try {
                            scale = Float.parseFloat(value);
                        } catch (Exception e) {}
                    } else if (tag.equals("calendar")) {
                        String componentName = parser.getAttributeValue(null, "component");
                        String prefix = parser.getAttributeValue(null, "prefix");
                        // The same 31-key expansion as the DOM path, with the same overwrite in
                        // componentFirst mode.
                        calendarPrefixes.put(componentName, prefix);

                        for (int j = 1; j <= 31; ++j) {
                            if (componentFirst) {
                                componentToDrawable.put(componentName, prefix + j);
                            } else {
                                componentToDrawable.put(prefix + j, componentName);
                            }
                        }
                    }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                // The parser advances once per event whatever the branch did, which includes each
                // break out of a tag branch.
                eventType = parser.next();
            } catch (Exception e) {
                // A tag that fails is skipped. If the parser itself can't move on, the parse ends.
                try {
                    eventType = parser.next();
                } catch (Exception e2) {
                    eventType = XmlPullParser.END_DOCUMENT;
                }
            }
        }
        parser.close();
        // Layers are built only when more than one mask and at least one back loaded. Each layer
        // holds only a back drawable. For indices 1 to 3, the back named iconbackNmatch is used
        // only when the plain iconbackN name is absent.
        if (maskByName.size() > 1 && backByName.size() > 0) {
            Drawable d = backByName.get("iconback");
            if (d != null) {
                IconLayer layer = new IconLayer();
                layer.drawable = d;
                d = maskByName.get("iconmask");
                d = uponByName.get("iconUpon");
                layers.add(layer);
            }
            d = backByName.get("iconback1");
            if (d == null) {
                d = backByName.get("iconback1match");
                if (d != null) {
                    IconLayer layer = new IconLayer();
                    layer.drawable = d;
                    d = maskByName.get("iconmask1");
                    d = uponByName.get("iconUpon1");
                    layers.add(layer);
                }
            }
            d = backByName.get("iconback2");
            if (d == null) {
                d = backByName.get("iconback2match");
                if (d != null) {
                    IconLayer layer = new IconLayer();
                    layer.drawable = d;
                    d = maskByName.get("iconmask2");
                    d = uponByName.get("iconUpon2");
                    layers.add(layer);
                }
            }
            d = backByName.get("iconback3");
            if (d == null) {
                d = backByName.get("iconback3match");
                if (d != null) {
                    IconLayer layer = new IconLayer();
                    layer.drawable = d;
                    d = maskByName.get("iconmask3");
                    d = uponByName.get("iconUpon3");
                    layers.add(layer);
                }
            }
        }
    }

    /**
     * Reads res/xml/drawable from the theme package into drawableNames, which loadTheme must
     * create first. Each item adds its drawable name, and each category adds a "<>" marker with
     * its title, in document order. A failure on the first step closes the parser and returns.
     * Lookup failures before that leave the method and are caught by loadTheme.
     */
    private void loadDrawableCategories() {
        int layoutId = themeContext.getResources().getIdentifier("drawable", "xml", themePackage);
        XmlResourceParser parser = themeContext.getResources().getXml(layoutId);

        int eventType;
        try {
            parser.next();
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            parser.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            parser.close();
            return;
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                String tag = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (tag != null) {
                        if (tag.equals("item")) {
                            String drawableName = parser.getAttributeValue(null, "drawable");
                            drawableNames.add(drawableName);
                        } else if(tag.equals("category")) {
                            String title = parser.getAttributeValue(null, "title");
                            drawableNames.add("<>" + title);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            } catch (Exception e) {
                // A tag that fails is skipped. If the parser itself can't move on, the parse ends.
                try {
                    eventType = parser.next();
                } catch (Exception e2) {
                    eventType = XmlPullParser.END_DOCUMENT;
                }
            }
        }
        parser.close();
    }

    /**
     * Returns null instead of throwing for any failed load, including id 0. Callers treat null as
     * skip.
     */
    public Drawable loadDrawable(Resources resources, int resId) {
        Drawable drawable = null;
        try {
            drawable = ResourcesCompat.getDrawable(resources, resId, null);
        } catch (Exception e) {
        }
        return drawable;
    }

    /**
     * Takes the platform's default app icon from system resources. Any Exception or Error is
     * swallowed, and a null result repeats the lookup by recursion.
     */
    public Drawable getDefaultIcon() {
        Resources res = Resources.getSystem();
        Drawable d = null;
        try {
            d = res.getDrawable(android.R.mipmap.sym_def_app_icon);
        } catch (Exception | Error e) {
        }
        return d != null ? d : getDefaultIcon();
    }

    /**
     * The cache key is the first character, or 'a' for a null or empty name, so com.foo and
     * com.bar share one back. With a single back it is returned without caching. A null name is
     * never cached, but an empty name is cached under 'a'.
     */
    public Drawable getRandomBackDrawable(String pkgname) {
        char hash = !TextUtils.isEmpty(pkgname) ? pkgname.charAt(0) : 'a';
        if (backCache == null) {
            backCache = new HashMap<>();
        }
        Drawable drawable = backCache.get(String.valueOf(hash));
        if (drawable != null) {
            return drawable;
        }

        if (backDrawables == null) {
            return null;
        }
        int length = backDrawables.size();
        if (length == 0) {
            return null;
        }
        if (length == 1) {
            return backDrawables.get(0);
        }
        if (random == null) {
            random = new Random();
        }
        int index = random.nextInt(length);
        drawable = backDrawables.get(index);
        if (pkgname != null) {
            backCache.put(String.valueOf(hash), drawable);
        }
        return drawable;
    }

    /**
     * Classifies the bitmap's dominant color, or its average when the dominant result is
     * 0xFF123456. A value of at most 0.25 selects black. Saturation under 0.2 with value over 0.75
     * selects white. Any other color takes the nearest non-null hue anchor. The caller must ensure
     * uponColorDrawables is non-null.
     */
    public Drawable getUponDrawableForColor(Bitmap bitmap) {
        int color = ColorUtils.getDominantColor(bitmap);
        if (color == 0xFF123456) {
            color = ColorUtils.getAverageColor(bitmap);
        }
        color |= 0xff << 24;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        Drawable drawable = null;
        if (hsv[2] <= 0.25) {
            drawable = uponColorDrawables.get("iconupon_black_type_var_shape");
        } else if (hsv[1] < 0.2 && hsv[2] > 0.75) {
            drawable = uponColorDrawables.get("iconupon_white_type_var_shape");
        } else {
            int hue = (int) hsv[0];

            // 1. 缓存下各种色彩的有色图标
            if (uponHueCache.size() == 0) {
                // 红
                drawable = uponColorDrawables.get("iconupon_red_type_var_shape");
                uponHueCache.put(0, drawable);

                // 黄
                drawable = uponColorDrawables.get("iconupon_yellow_type_var_shape");
                uponHueCache.put(60, drawable);

                // 绿
                drawable = uponColorDrawables.get("iconupon_green_type_var_shape");
                uponHueCache.put(120, drawable);

                // 青
                drawable = uponColorDrawables.get("iconupon_cyan_type_var_shape");
                uponHueCache.put(180, drawable);

                // 蓝
                drawable = uponColorDrawables.get("iconupon_blue_type_var_shape");
                uponHueCache.put(240, drawable);

                // 紫
                drawable = uponColorDrawables.get("iconupon_purple_type_var_shape");
                uponHueCache.put(320, drawable);

                uponHueKeys.add(0);
                uponHueKeys.add(60);
                uponHueKeys.add(120);
                uponHueKeys.add(180);
                uponHueKeys.add(240);
                uponHueKeys.add(320);
            }


            // 2个角度差值最小的排在前面
            Collections.sort(uponHueKeys, new Comparator() {
                // Sorts the anchors by circular hue distance. For hue 300, 320 is 20 away, and
                // both 240 and 0 are 60 away (|0 − 300| = 300, wrapped to 60), so purple comes
                // first. The sort is stable and works in place, so the order of ties depends on
                // earlier calls.
                @Override
                public int compare(Object lhs, Object rhs) {
                    int leftValue = (Integer) lhs;
                    int rightValue = (Integer) rhs;

                    int diffLeft  = Math.abs(leftValue  - hue);
                    diffLeft = (diffLeft > 180) ? (360 - diffLeft) : diffLeft;

                    int diffRight = Math.abs(rightValue - hue);
                    diffRight = (diffRight > 180) ? (360 - diffRight) : diffRight;

                    int cmp = diffLeft - diffRight;
                    return cmp;
                }
            });

            // Takes the nearest anchor that has a drawable. If all are null, drawable ends null
            // and the fallbacks below run.
            for (int i = 0; i < uponHueKeys.size(); i++) {
                Integer key = uponHueKeys.get(i);
                drawable = uponHueCache.get(key);
                if (drawable != null) {
                    break;
                }
            }
        }

        // These fallbacks look up the iconback_ names in the upon color map. After them, a random
        // upon is used under key 'a'.
        if (drawable == null) {
            drawable = uponColorDrawables.get("iconback_white_type_var_shape");
        }

        if (drawable == null) {
            drawable = uponColorDrawables.get("iconback_black_type_var_shape");
        }
        return drawable != null ? drawable : getRandomUponDrawable("");
    }

    /**
     * Produces the themed icon for one app. A set, non-NONE icon shape sends it through the shape
     * renderer. Any back, default back or color back sends it through composeIcon. Otherwise the
     * mask and overlay are applied directly, or the icon is rendered as-is. Non-bitmap drawables
     * return unchanged wherever a bitmap copy is needed. appComponent must be non-null on the
     * shape path.
     */
    public Drawable getIconDrawable(Context context, Drawable drawable, String componentName, ComponentName appComponent) {

        if (iconShape != null && iconShape != IconShape.NONE) {
            IconShapeUtils.setCurrentShape(iconShape);

            Bitmap bitmap;
            try {
                // The copy is mutable, so the renderer gets its own bitmap. A non-bitmap drawable
                // fails the cast and is returned unthemed.
                bitmap = ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                return drawable;
            }

            Bitmap bitmap2 = shapeRenderer.render(appComponent.getPackageName(), appComponent.getClassName(), bitmap, iconShape, new RenderOptions(), iconScale);
            if (bitmap2 != null) {
                return new BitmapDrawable(appContext.getResources(), bitmap2);
            }

            return getDefaultIcon();
        }

        // These are fetched before any branch, so the random caches fill for this component's
        // first letter even when a color back replaces the pick. All are cast to BitmapDrawable.
        BitmapDrawable backDrawable = (BitmapDrawable) getRandomBackDrawable(componentName);
        BitmapDrawable targetBackDrawable = (BitmapDrawable) defaultBack;
        HashMap<String, Drawable> targetColorBackDrawables = backColorDrawables;
        Bitmap backMask = maskDrawable == null ? null : ((BitmapDrawable) maskDrawable).getBitmap();
        BitmapDrawable  uponDrawable = (BitmapDrawable) getRandomUponDrawable(componentName);
        HashMap<String, Drawable> uponDrawables = uponColorDrawables;

        if (backDrawable != null
                || targetBackDrawable != null
                || Utils.Companion.hasEntries(targetColorBackDrawables)) {
            // 有背景
            Bitmap iconBitmap;
            try {
                iconBitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                return drawable;
            }

            Bitmap uponResultBitmap = null;
            boolean toHandle = false;

            // The icon color is classified with the same thresholds as getUponDrawableForColor,
            // then HueComparator orders the anchors for this degree and the first non-null back is
            // taken. Anchors are cached once, as for uplns.
            if (Utils.Companion.hasEntries(targetColorBackDrawables)) {
                int backColor = ColorUtils.getDominantColor(iconBitmap);
                if (backColor == 0xFF123456) {
                    backColor = ColorUtils.getAverageColor(iconBitmap);
                }

                backColor |= 0xff << 24;
                float[] hsv = new float[3];
                Color.colorToHSV(backColor, hsv);

                Drawable targetColor = null;
                if (hsv[2] <= 0.25) {
                    targetColor = targetColorBackDrawables.get("iconback_black_type_var_shape");
                } else if (hsv[1] < 0.2 && hsv[2] > 0.75) {
                    targetColor = targetColorBackDrawables.get("iconback_white_type_var_shape");
                } else {
                    int degree = (int) hsv[0];

                    // 1. 缓存下各种色彩的背景图标
                    if (backHueCache.size() == 0) {
                        // 红
                        targetColor = targetColorBackDrawables.get("iconback_red_type_var_shape");
                        backHueCache.put(0, targetColor);

                        // 黄
                        targetColor = targetColorBackDrawables.get("iconback_yellow_type_var_shape");
                        backHueCache.put(60, targetColor);

                        // 绿
                        targetColor = targetColorBackDrawables.get("iconback_green_type_var_shape");
                        backHueCache.put(120, targetColor);

                        // 青
                        targetColor = targetColorBackDrawables.get("iconback_cyan_type_var_shape");
                        backHueCache.put(180, targetColor);

                        // 蓝
                        targetColor = targetColorBackDrawables.get("iconback_blue_type_var_shape");
                        backHueCache.put(240, targetColor);

                        // 紫
                        targetColor = targetColorBackDrawables.get("iconback_purple_type_var_shape");
                        backHueCache.put(320, targetColor);

                        backHueKeys.add(0);
                        backHueKeys.add(60);
                        backHueKeys.add(120);
                        backHueKeys.add(180);
                        backHueKeys.add(240);
                        backHueKeys.add(320);
                    }

                    // 2个角度差值最小的排在前面
                    Collections.sort(backHueKeys, new HueComparator(this, degree));
                    for (int i = 0; i < backHueKeys.size(); i++) {
                        Integer key = backHueKeys.get(i);
                        targetColor = backHueCache.get(key);
                        if (targetColor != null) {
                            break;
                        }
                    }
                }

                if (targetColor == null) {
                    targetColor = targetColorBackDrawables.get("iconback_white_type_var_shape");
                }
                if (targetColor == null) {
                    targetColor = targetColorBackDrawables.get("iconback_black_type_var_shape");
                }
                // The last resort is the random back cached under 'a'. Every one of these is cast
                // to BitmapDrawable. With none at all, composeIcon gets no background and returns
                // the overlay alone, or null and so the default icon.
                targetColor = targetColor == null ? getRandomBackDrawable("") : targetColor;

                backDrawable = (BitmapDrawable) targetColor;
            } else if (targetBackDrawable != null) {
                backDrawable = targetBackDrawable;
                toHandle = true;
            }

            // Color-keyed overlays take precedence over the random overlay picked above.
            if (Utils.Companion.hasEntries(uponColorDrawables)) {
                uponDrawable = (BitmapDrawable) getUponDrawableForColor(iconBitmap);
                uponResultBitmap = uponDrawable == null ? null : uponDrawable.getBitmap();
            } else if (uponDrawable != null) {
                uponResultBitmap = uponDrawable.getBitmap();
            }

            Bitmap b = backDrawable == null ? null : backDrawable.getBitmap();
            Bitmap bk = null;

            Bitmap btemp;
            try {
                // A second copy is needed because composeIcon recycles the icon it receives.
                btemp = iconBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                return drawable;
            }
            try {
                // The fit scale passed is scale × iconScale, for example 1.0 × 0.9 = 0.9. An
                // exception or a null result falls back to the default icon.
                bk = composeIcon(context, b, btemp, uponResultBitmap, backMask, scale * iconScale, iconScale, toHandle);
            } catch (Exception e) {
            }
            return bk == null ? getDefaultIcon() : new BitmapDrawable(appContext.getResources(), bk);
        } else {
            if (maskDrawable == null) {
                Bitmap bitmap = DisplayUtils.createIconBitmap(drawable, appContext);
                return new BitmapDrawable(appContext.getResources(), bitmap);
            }

            Bitmap iconBitmap;
            try {
                iconBitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                return drawable;
            }

            Bitmap uponResultBitmap = null;
            // This uponDrawables is the local alias for uponColorDrawables, which shadows the
            // field. So the color overlay is used here, otherwise the random one.
            if (uponDrawables != null && uponDrawables.size() > 0) {
                uponDrawable = (BitmapDrawable) getUponDrawableForColor(iconBitmap);
                uponResultBitmap = uponDrawable == null ? null : uponDrawable.getBitmap();
            } else if (uponDrawable != null) {
                uponResultBitmap = uponDrawable.getBitmap();
            }

            // With edge cutting enabled, a center pixel alpha under 249 counts as a transparent
            // edge. So does a round detected corner, because the shape is DEFAULT and its
            // isRound() decides. Solid square corners are cut with the corner color, other
            // non-NONE corners by cutIcon, and a null cut keeps the uncut bitmap.
            if (DisplayUtils.edgeCutEnabled) {
                EdgeInfo[] outCorners = new EdgeInfo[1];
                IconShapeRenderer.detectEdge(iconBitmap, outCorners);

                Bitmap dstBmp = null;

                EdgeInfo corner = outCorners[0];
                IconShape shape = IconShape.DEFAULT;
                boolean hasTransparentEdge = Color.alpha(iconBitmap.getPixel(iconBitmap.getWidth() / 2, iconBitmap.getHeight() / 2)) < 249;

                if (shape.isRound() && IconShapeUtils.isSameShape(corner.getShape(), IconShape.ROUND)) {
                    hasTransparentEdge = true;
                }

                if (!hasTransparentEdge && IconShapeUtils.isSameShape(corner.getShape(), IconShape.SQUARE)) {
                    dstBmp = IconShapeUtils.cutSolidIcon(shape, iconBitmap, corner.getColor(), IconShapeRenderer.edgePadding, corner.getSize());
                } else if (!hasTransparentEdge && !IconShapeUtils.isSameShape(corner.getShape(), IconShape.NONE)) {
                    dstBmp = IconShapeUtils.cutIcon(shape, iconBitmap, corner, "");
                }

                iconBitmap = dstBmp != null ?  dstBmp : iconBitmap;
            }

            if (uponResultBitmap == null) {
                int mw = iconBitmap.getWidth();
                int mh = iconBitmap.getHeight();
                // Unlike composeIcon, the inset here is the full unused fraction per side. With
                // 192px and iconScale 0.9, it is 19, so dst spans 19 to 173.
                int inset = (int) ((1 - iconScale) * mw);
                Rect dst = new Rect(inset, inset, mw - inset, mh - inset);

                Bitmap mmp = null;
                // The icon is drawn inset, and the mask is stretched over the full bitmap with
                // DST_OUT to cut it. The uncut bitmap is recycled. Without a mask the icon is
                // returned as it is.
                if (backMask != null && !backMask.isRecycled()) {
                    int width = iconBitmap.getWidth();
                    int height = iconBitmap.getHeight();
                    Bitmap maskResultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(maskResultBitmap);
                    maskCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    Paint mPaint = new Paint();
                    int w = backMask.getWidth();
                    int h = backMask.getHeight();
                    Rect src = new Rect(0, 0, width, height);
                    Rect dst2 = new Rect(0, 0, width, height);
                    maskCanvas.drawBitmap(iconBitmap, src, dst, mPaint);

                    src = new Rect(0, 0, w, h);
                    maskResultBitmap.setHasAlpha(true);
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    maskCanvas.drawBitmap(backMask, src, dst2, mPaint);

                    if (!iconBitmap.isRecycled()) {
                        iconBitmap.recycle();
                    }

                    mmp =  maskResultBitmap;
                } else {
                    mmp = iconBitmap;
                }

                return mmp == null ? getDefaultIcon() : new BitmapDrawable(appContext.getResources(), mmp);
            } else {
                // The overlay is drawn only when a mask exists. Without one, this returns the icon
                // itself and ignores the overlay.
                Bitmap backgroundBitmap = iconBitmap;
                if (backgroundBitmap != null && backMask != null && !backMask.isRecycled()) {

                    int bgColor;
                    float[] hsv = DisplayUtils.getIconColorInfo(backgroundBitmap);
                    // The fourth value of getIconColorInfo is cast to a color and used to tint the
                    // mask fill. Values 0 and 2 choose the branch below.
                    bgColor = (int)hsv[3];

                    float scale = 1.0F;
                    float saturationScale = 1.0F;
                    // Measures the inverted mask as composeIcon does, but without offsets. It also
                    // keeps the inverted bitmap in cachedMaskDrawable. If composeIcon measured
                    // first, that cache stays null and the fill below is skipped.
                    if (maskBounds.width() == 0) {
                        Bitmap maskBitmap = Bitmap.createBitmap(backMask.getWidth(), backMask.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(maskBitmap);
                        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                        canvas.drawColor(Color.WHITE);
                        Paint mPaint = new Paint();
                        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        canvas.drawBitmap(backMask, 0, 0, mPaint);

                        cachedMaskDrawable = new BitmapDrawable(context.getResources(), maskBitmap);

                        Rect[] rects = IconBoundsHelper.getInstance(context).getBounds(maskBitmap);
                        maskBounds = rects[0];

                        maskBounds.top -= 1;
                        maskBounds.left -= 1;
                        maskBounds.right += 1;
                        maskBounds.bottom += 1;
                    }

                    // The same ratio as composeIcon, but against the full icon size. The larger
                    // ratio scales the icon in the first branch, and the smaller one in the
                    // second. Example: ratios of 1.0125 and 1.35 give scale 1.35 and
                    // saturationScale 1.0125.
                    if (maskBounds.width() != 0) {
                        Rect[] bounds = IconBoundsHelper.getInstance(context).getBounds(backgroundBitmap);
                        float scaleX = maskBounds.width() * 1.0f / backMask.getWidth() / (1.0F * bounds[0].width() / backgroundBitmap.getWidth());
                        float scaleY = maskBounds.height() * 1.0f / backMask.getHeight() / (1.0F * bounds[0].height() / backgroundBitmap.getHeight());
                        scale = Math.max(scaleX, scaleY);
                        saturationScale = Math.min(scaleX, scaleY);
                    }

                    Canvas canvas = new Canvas();
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    Rect rect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());

                    // This branch draws the icon scaled up about the centre, cuts it with the mask
                    // using DST_OUT, then stretches the overlay over it.
                    if (hsv[0] > 0 && hsv[2] != 1) {
                        BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundBitmap);
                        backgroundDrawable.setBounds(rect);

                        backgroundBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(backgroundBitmap);

                        canvas.save();
                        canvas.scale(scale, scale, rect.width() / 2, rect.height() / 2);
                        backgroundDrawable.draw(canvas);
                        canvas.restore();

                        BitmapDrawable colorIconScaleDrawable = new BitmapDrawable(backMask);
                        colorIconScaleDrawable.setBounds(rect);
                        colorIconScaleDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        colorIconScaleDrawable.draw(canvas);

                        int width = uponResultBitmap.getWidth();
                        int height = uponResultBitmap.getHeight();
                        Rect src = new Rect(0, 0, width, height);
                        Rect dst = new Rect(0, 0, rect.width(), rect.height());

                        canvas.drawBitmap(uponResultBitmap, src, dst, null);
                    } else {
                        float saturation = hsv[2];
                        BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundBitmap);
                        backgroundDrawable.setBounds(rect);

                        backgroundBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(backgroundBitmap);

                        canvas.save();

                        // The tinted mask is drawn with DST_OVER, so it fills behind anything
                        // already drawn. The icon then goes on top at 0.8 × saturationScale, for
                        // example 1.0125 × 0.8 = 0.81, about the centre. The overlay comes last.
                        if (cachedMaskDrawable != null) {
                            cachedMaskDrawable.setBounds(rect);
                            cachedMaskDrawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
                            cachedMaskDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                            cachedMaskDrawable.draw(canvas);
                        }

                        saturationScale *= 0.8f;
                        canvas.scale(saturationScale, saturationScale, rect.width() / 2, rect.height() / 2);
                        backgroundDrawable.draw(canvas);
                        canvas.restore();

                        int width = uponResultBitmap.getWidth();
                        int height = uponResultBitmap.getHeight();
                        Rect src = new Rect(0, 0, width, height);
                        Rect dst = new Rect(0, 0, rect.width(), rect.height());

                        canvas.drawBitmap(uponResultBitmap, src, dst, null);
                    }

                }

                return backgroundBitmap == null ? getDefaultIcon() : new BitmapDrawable(appContext.getResources(), backgroundBitmap);
            }
        }
    }

    /**
     * 获取图标层
     */
    public ArrayList<IconLayer> getLayers() {
        // Returns the live list, not a copy, so callers see later appends.
        return layers;
    }

    /**
     * Same first-letter caching as getRandomBackDrawable. Here a null or empty name is cached
     * under 'a' as well.
     */
    public Drawable getRandomUponDrawable(String pkgname) {
        char hash = !TextUtils.isEmpty(pkgname) ? pkgname.charAt(0) : 'a';
        if (uponCache == null) {
            uponCache = new HashMap<>();
        }
        Drawable drawable = uponCache.get(String.valueOf(hash));
        if (drawable != null) {
            return drawable;
        }
        if (uponDrawables == null) {
            return null;
        }
        int length = uponDrawables.size();
        if (length == 0) return null;
        if (length == 1) return uponDrawables.get(0);
        if (random == null) random = new Random();
        int index = random.nextInt(length);
        drawable = uponDrawables.get(index);
        uponCache.put(String.valueOf(hash), drawable);
        return drawable;
    }

    /**
     * Affects icons themed after the call. For example, 0.5 is stored as 0.8 and 1.5 as 1.2.
     */
    public void setIconScale(float scale) {
        iconScale = scale;
        iconScale = Math.max(0.8f, Math.min(1.2f, iconScale));
    }

    /**
     * Holds only the back drawable chosen for one layer.
     */
    public static class IconLayer {
        public Drawable drawable;
    }

    /**
     * A non-null value other than NONE sends every later getIconDrawable call through the shape
     * renderer.
     */
    public void setIconShape(IconShape iconShape) {
        this.iconShape = iconShape;
    }

    @SneakyThrows
    public void loadTheme(Context context, String themeKey) {
        this.appContext = context;

        if (TextUtils.equals(this.themeKey, themeKey)) {
            return;
        }
        this.themeKey = themeKey;

        themePackage = context.getPackageName();
        // The theme is read from the package of the context passed in. The original context is
        // used only if null comes back.
        themeContext = context.createPackageContext(themePackage, Context.CONTEXT_IGNORE_SECURITY);
        if (themeContext == null) themeContext = context;

        // In drawable-first mode the drawable list is rebuilt first. An empty list stops the load
        // before appfilter is read, but the theme key stays recorded.
        if (!componentFirst) {
            if (drawableNames == null) {
                drawableNames = new ArrayList<>();
            } else {
                drawableNames.clear();
            }

            try {
                loadDrawableCategories();
            } catch (Exception ignored) {}

            if (!Utils.Companion.isNotEmpty(drawableNames)) {
                return;
            }
        }

        // loadAppFilter tries this res/xml name first, then falls back to assets or raw appfilter.
        loadAppFilter("appfilter_android_l");
    }
}
