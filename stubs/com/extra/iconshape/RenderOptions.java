// Stand-in for the icon-shape library (com.extra.iconshape): how a shaped icon is drawn.
package com.extra.iconshape;

import android.graphics.Color;

public class RenderOptions {
    /** Fills the shape behind the icon, so transparent icons still show the outline. */
    public int backgroundColor = Color.WHITE;
}
