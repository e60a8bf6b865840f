/*
 * Links touches on the detail screen's header to both lower pagers. The first event of a gesture
 * puts each pager into a fake drag, and UP or CANCEL ends any fake drag under way.
 */
package com.welrovan.theme.store

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class HeaderTouchListener(private val activity: WallpaperDetailPagerActivity) : View.OnTouchListener {
    /** A drag that starts on a preview reaches the header only from its first intercepted MOVE. */
    private var inGesture = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val pagers = listOf(activity.binding.bottomViewPager, activity.binding.downloadViewPager)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                inGesture = false
                pagers.forEach { if (it.isFakeDragging) it.endFakeDrag() }
            }
            else -> if (!inGesture) {
                inGesture = true
                pagers.forEach { if (!it.isFakeDragging) it.beginFakeDrag() }
            }
        }
        // Returning false leaves the touched view to handle the event as usual.
        return false
    }
}
