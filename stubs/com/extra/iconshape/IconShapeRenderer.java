// Stand-in for the icon-shape library (com.extra.iconshape): renders an icon clipped to an
// IconShape outline, and finds the solid or round edge of an icon.
package com.extra.iconshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class IconShapeRenderer {
    public static int edgePadding = 2;

    private final int size;

    public IconShapeRenderer(Context context, int dpi, int size) {
        this.size = size;
    }

    /** The icon, scaled by {@code scale} about its centre, inside the shape's outline. */
    public Bitmap render(String packageName, String className, Bitmap icon, IconShape shape, RenderOptions options, float scale) {
        if (icon == null || icon.isRecycled()) return null;
        if (options == null) options = new RenderOptions();
        int side = size > 0 ? size : Math.max(icon.getWidth(), icon.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap out = IconShapeUtils.filledShape(shape, side, side, options.backgroundColor | 0xFF000000, paint);
        if (out == null) {
            out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
        int d = Math.round(side * scale);
        Rect dst = new Rect((side - d) / 2, (side - d) / 2, (side + d) / 2, (side + d) / 2);
        new Canvas(out).drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), dst, paint);
        return out;
    }

    /**
     * out[0]: SQUARE with the corner colour and the width of that solid margin when the four
     * corners are opaque and alike; ROUND when the corners are transparent but the middles of the
     * sides are opaque; otherwise NONE.
     */
    public static void detectEdge(Bitmap bitmap, EdgeInfo[] out) {
        if (out == null || out.length == 0) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] corners = {bitmap.getPixel(1, 1), bitmap.getPixel(w - 2, 1), bitmap.getPixel(1, h - 2), bitmap.getPixel(w - 2, h - 2)};
        boolean opaque = true;
        boolean transparent = true;
        for (int c : corners) {
            opaque &= Color.alpha(c) == 255 && close(c, corners[0]);
            transparent &= Color.alpha(c) < 16;
        }
        if (opaque) {
            int edge = 0;
            while (edge < w / 4 && close(bitmap.getPixel(edge, h / 2), corners[0])) edge++;
            out[0] = new EdgeInfo(IconShape.SQUARE, corners[0], edge);
            return;
        }
        int top = bitmap.getPixel(w / 2, 1);
        if (transparent && Color.alpha(top) == 255 && Color.alpha(bitmap.getPixel(1, h / 2)) == 255) {
            out[0] = new EdgeInfo(IconShape.ROUND, top, 0);
            return;
        }
        out[0] = new EdgeInfo(IconShape.NONE, 0, 0);
    }

    private static boolean close(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }
}
