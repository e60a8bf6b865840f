/*
 * Gives the pager one WallpaperDetailChildFragment per bundle, with that bundle as its arguments,
 * so the fragment finds its data again when the state adapter recreates it.
 */
package com.welrovan.theme.store.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.welrovan.theme.store.fragment.WallpaperDetailChildFragment

class BottomDetailAdapter(activity: FragmentActivity, private val bundles: List<Bundle>) :
    FragmentStateAdapter(activity) {
    override fun getItemCount() = bundles.size

    override fun createFragment(position: Int): Fragment =
        WallpaperDetailChildFragment().apply { arguments = bundles[position] }
}
