package com.welrovan.theme.store

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class HeaderTouchListener(private val activity: WallpaperDetailPagerActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val pagers = listOf(activity.binding.bottomViewPager, activity.binding.downloadViewPager)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pagers.forEach { if (!it.isFakeDragging) it.beginFakeDrag() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                pagers.forEach { if (it.isFakeDragging) it.endFakeDrag() }
        }
        return false
    }
}
