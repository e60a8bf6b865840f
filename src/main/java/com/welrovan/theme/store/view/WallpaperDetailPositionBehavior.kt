/*
 * Keeps the child directly below any sibling RecyclerView by tracking that list's bottom edge plus
 * its translation, so the child follows the list as it moves. Returning false when nothing changed
 * avoids reporting a needless change.
 */
package com.welrovan.theme.store.view

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

class WallpaperDetailPositionBehavior : CoordinatorLayout.Behavior<View>() {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) =
        dependency is RecyclerView

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val y = dependency.bottom + dependency.translationY
        if (child.y == y) return false
        child.y = y
        return true
    }
}
