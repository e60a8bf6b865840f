/*
 * Pins the child to the top of the coordinator, inside its padding, at the full inner width and at
 * the height it was already measured to. Returning true stops CoordinatorLayout from laying the
 * child out itself.
 */
package com.welrovan.theme.store.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

class ThemeDetailHeaderBehavior(context: Context?, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<View>(context, attrs) {

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        val top = parent.paddingTop
        child.layout(parent.paddingLeft, top, parent.width - parent.paddingRight, top + child.measuredHeight)
        return true
    }
}
