// Stand-in for the icon-shape library (com.extra.iconshape): the shapes an icon can be clipped to.
package com.extra.iconshape;

public enum IconShape {
    NONE, DEFAULT, ROUND, SQUARE,
    CIRCLE, SQUIRCLE, ROUND_SQUARE, TEARDROP, HEXAGON, SHAPE4, AMBER, STAMP, OCTAGON, LEMON, HIVE,
    ROUND_PENTAGON, ROUND_RECTANGLE, HEART, STAR,
    SHAPE1, SHAPE2, SHAPE3, SHAPE5, SHAPE6, SHAPE7, SHAPE8, SHAPE9, SHAPE10, SHAPE11, SHAPE12,
    SHAPE13, SHAPE14, SHAPE15;

    public boolean isRound() {
        return this == ROUND || this == CIRCLE;
    }
}
