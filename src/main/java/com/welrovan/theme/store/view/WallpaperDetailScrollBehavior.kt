/*
 * Slides the child up as vertical nested scrolling pushes content upward, and back down when a
 * downward scroll has distance left over, reporting the pixels it moved as consumed. It only takes
 * part while viewPagerRef holds a live ViewPager2. The weak reference keeps the behaviour from
 * holding the pager alive.
 */
package com.welrovan.theme.store.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import java.lang.ref.WeakReference

class WallpaperDetailScrollBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<View>(context, attrs) {
    var viewPagerRef: WeakReference<ViewPager2>? = null

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
        target: View, axes: Int, type: Int
    ) = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0 && viewPagerRef?.get() != null

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View,
        dx: Int, dy: Int, consumed: IntArray, type: Int
    ) {
        if (dy > 0) consumed[1] = moveBy(child, dy)
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int,
        dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        if (dyUnconsumed < 0) consumed[1] += moveBy(child, dyUnconsumed)
    }

    private fun moveBy(child: View, dy: Int): Int {
        // The child may move up by its height less its top padding, so that padding stays on
        // screen; height 300 and padding 50 allow −250. Starting from old −100, a dy of 200 stops
        // at −250 and reports 150 consumed.
        val min = -(child.height - child.paddingTop).toFloat()
        val old = child.translationY
        child.translationY = (old - dy).coerceIn(min.coerceAtMost(0f), 0f)
        return (old - child.translationY).toInt()
    }
}
