/*
 * setup adds a three-column grid, then asks the package manager for activities answering each
 * launcher theme action. It lists each app's label and icon, and taps do nothing.
 */
package com.welrovan.theme.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

/**
 * The installed icon packs: apps answering the ADW or GO launcher theme actions, each listed once.
 */
class MineIconPackView(context: Context) : FrameLayout(context) {
    private val adapter = MineListAdapter { }

    fun setup(bundle: Bundle?) {
        addView(mineList(context, adapter, 3))
        val pm = context.packageManager
        val packages = HashSet<String>()
        for (action in arrayOf("org.adw.launcher.THEMES", "com.gau.go.launcherex.theme")) {
            for (info in pm.queryIntentActivities(Intent(action), 0)) {
                // add returns false for a package already seen, so an app answering both actions
                // keeps only its first entry.
                if (packages.add(info.activityInfo.packageName)) {
                    adapter.items.add(info.loadLabel(pm).toString() to info.loadIcon(pm))
                }
            }
        }
        adapter.notifyDataSetChanged()
    }
}
