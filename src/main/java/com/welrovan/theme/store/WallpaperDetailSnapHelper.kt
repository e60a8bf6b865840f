/*
 * Snaps a list so one item settles centered after each fling, adding nothing to PagerSnapHelper.
 */
package com.welrovan.theme.store

import androidx.recyclerview.widget.PagerSnapHelper

class WallpaperDetailSnapHelper : PagerSnapHelper()
