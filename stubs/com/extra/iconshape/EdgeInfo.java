// Stand-in for the icon-shape library (com.extra.iconshape): the edge detectEdge found on an icon.
package com.extra.iconshape;

public class EdgeInfo {
    private final IconShape shape;
    private final int color;
    private final int size;

    public EdgeInfo(IconShape shape, int color, int size) {
        this.shape = shape;
        this.color = color;
        this.size = size;
    }

    public IconShape getShape() {
        return shape;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}
