/*
 * A store tab whose view is a ViewPager. Its StorePagerAdapter receives this fragment. themeName
 * is read again each time the view is created, and the pages slots are cleared when the view is
 * destroyed.
 */
package com.welrovan.theme.store.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.welrovan.theme.R
import com.welrovan.theme.ThemeStoreHelper
import com.welrovan.theme.store.Utils

class MineFragment : StoreTabFragment() {
    val pages = arrayOfNulls<View>(4)
    var themeName: String? = null

    /**
     * Falls back to Utils.appContext while the fragment is detached, so this override has a
     * Context to return even then.
     */
    override fun getContext(): Context = super.getContext() ?: Utils.appContext

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        themeName = ThemeStoreHelper.getAppliedThemeName(context)
        val pager = inflater.inflate(R.layout.store_mine_pager, container, false) as ViewPager
        pager.adapter = StorePagerAdapter(this)
        return pager
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pages.fill(null)
    }
}
