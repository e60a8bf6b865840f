// Stand-in for the icon-shape library (com.extra.iconshape): the outline of each IconShape as one
// simple Path, and cutting an icon to it.
package com.extra.iconshape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class IconShapeUtils {
    private static IconShape currentShape = IconShape.ROUND_SQUARE;

    public static void setCurrentShape(IconShape shape) {
        if (shape != null && shape != IconShape.DEFAULT) {
            currentShape = shape;
        }
    }

    public static IconShape getCurrentShape() {
        return currentShape;
    }

    public static boolean isSameShape(IconShape a, IconShape b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.isRound() && b.isRound();
    }

    /** The icon is a solid square of {@code color}: the shape is filled with it and the inner part drawn on top. */
    public static Bitmap cutSolidIcon(IconShape shape, Bitmap icon, int color, int padding, int edgeSize) {
        int w = icon.getWidth();
        int h = icon.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap out = filledShape(shape, w, h, color | 0xFF000000, paint);
        if (out == null) return null;
        Canvas canvas = new Canvas(out);
        int inset = Math.max(0, Math.min(edgeSize + padding, Math.min(w, h) / 4));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(icon, new Rect(inset, inset, w - inset, h - inset), new Rect(inset, inset, w - inset, h - inset), paint);
        return out;
    }

    /** A w x h bitmap holding the shape filled with color (drawn with paint), or null for no shape. */
    static Bitmap filledShape(IconShape shape, int w, int h, int color, Paint paint) {
        Path path = getShapePath(shape, w, h);
        if (path == null) return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paint.setColor(color);
        new Canvas(out).drawPath(path, paint);
        return out;
    }

    /** Keeps the part of the icon inside the shape. */
    public static Bitmap cutIcon(IconShape shape, Bitmap icon, EdgeInfo edge, String key) {
        int w = icon.getWidth();
        int h = icon.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap out = filledShape(shape, w, h, Color.BLACK, paint);
        if (out == null) return null;
        Canvas canvas = new Canvas(out);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
        return out;
    }

    /** The outline of {@code shape} filling a w x h box; null for NONE. DEFAULT is the current shape. */
    public static Path getShapePath(IconShape shape, int w, int h) {
        if (shape == null || shape == IconShape.NONE) return null;
        if (shape == IconShape.DEFAULT) shape = currentShape;
        float s = Math.min(w, h);
        RectF box = new RectF((w - s) / 2f, (h - s) / 2f, (w + s) / 2f, (h + s) / 2f);
        Path path = new Path();
        switch (shape) {
            case SQUARE:
                path.addRect(box, Path.Direction.CW);
                break;
            case ROUND:
            case CIRCLE:
                path.addOval(box, Path.Direction.CW);
                break;
            case ROUND_SQUARE:
            case SHAPE15:
                path.addRoundRect(box, s * 0.2f, s * 0.2f, Path.Direction.CW);
                break;
            case SHAPE1:
                path.addRoundRect(box, s * 0.32f, s * 0.32f, Path.Direction.CW);
                break;
            case ROUND_RECTANGLE:
                path.addRoundRect(new RectF(box.left, box.top + s * 0.12f, box.right, box.bottom - s * 0.12f),
                        s * 0.14f, s * 0.14f, Path.Direction.CW);
                break;
            case TEARDROP:
                path.addRoundRect(box, corners(s / 2, s / 2, 0, s / 2), Path.Direction.CW);
                break;
            case SHAPE2:
                path.addRoundRect(box, corners(0, s / 2, s / 2, s / 2), Path.Direction.CW);
                break;
            case LEMON:
            case SHAPE13:
                path.addOval(new RectF(box.left, box.top + s * 0.08f, box.right, box.bottom - s * 0.08f), Path.Direction.CW);
                break;
            case SHAPE14:
                path.addOval(new RectF(box.left + s * 0.08f, box.top, box.right - s * 0.08f, box.bottom), Path.Direction.CW);
                break;
            case HEART:
                heart(path, box);
                break;
            default:
                polar(path, shape, box);
                break;
        }
        return path;
    }

    private static float[] corners(float tl, float tr, float br, float bl) {
        return new float[] {tl, tl, tr, tr, br, br, bl, bl};
    }

    private static void heart(Path path, RectF b) {
        float w = b.width();
        float h = b.height();
        path.moveTo(b.left + w / 2, b.top + h * 0.25f);
        path.cubicTo(b.left + w * 0.35f, b.top, b.left, b.top + h * 0.05f, b.left, b.top + h * 0.35f);
        path.cubicTo(b.left, b.top + h * 0.6f, b.left + w * 0.3f, b.top + h * 0.75f, b.left + w / 2, b.bottom);
        path.cubicTo(b.left + w * 0.7f, b.top + h * 0.75f, b.right, b.top + h * 0.6f, b.right, b.top + h * 0.35f);
        path.cubicTo(b.right, b.top + h * 0.05f, b.left + w * 0.65f, b.top, b.left + w / 2, b.top + h * 0.25f);
        path.close();
    }

    /** Shapes described by their radius at each angle: polygons, stars, wavy outlines, the squircle. */
    private static void polar(Path path, IconShape shape, RectF box) {
        int points;
        double rotation = -Math.PI / 2;
        switch (shape) {
            case HEXAGON: points = 6; break;
            case HIVE: points = 6; rotation = 0; break;
            case SHAPE4: points = 4; break;
            case OCTAGON: case AMBER: points = 8; rotation = Math.PI / 8; break;
            case ROUND_PENTAGON: points = 5; break;
            case SHAPE3: points = 3; break;
            case SHAPE5: points = 7; break;
            case SHAPE6: points = 9; break;
            case SHAPE7: points = 10; rotation = 0; break;
            case STAR: points = 10; break;
            case SHAPE8: points = 12; break;
            case SHAPE9: points = 16; break;
            case SHAPE12: points = 24; break;
            default: points = 96; break;
        }
        float cx = box.centerX();
        float cy = box.centerY();
        float r = box.width() / 2;
        for (int i = 0; i < points; i++) {
            double a = rotation + 2 * Math.PI * i / points;
            float k = radius(shape, i, a);
            float x = cx + (float) (r * k * Math.cos(a));
            float y = cy + (float) (r * k * Math.sin(a));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
    }

    private static float radius(IconShape shape, int i, double a) {
        switch (shape) {
            case STAR: return i % 2 == 0 ? 1f : 0.45f;
            case SHAPE8: return i % 2 == 0 ? 1f : 0.7f;
            case SHAPE9: return i % 2 == 0 ? 1f : 0.8f;
            case SHAPE12: return i % 2 == 0 ? 1f : 0.88f;
            case STAMP: return (float) (0.92 + 0.08 * Math.cos(12 * a));
            case SHAPE10: return (float) (0.88 + 0.12 * Math.cos(6 * a));
            case SHAPE11: return (float) (0.9 + 0.1 * Math.cos(8 * a));
            case SQUIRCLE:
                double c = Math.abs(Math.cos(a));
                double s = Math.abs(Math.sin(a));
                return (float) Math.pow(Math.pow(c, 4) + Math.pow(s, 4), -0.25);
            default: return 1f;
        }
    }
}
