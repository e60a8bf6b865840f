/*
 * A serializable record for one wallpaper as WpaperConfigService.parseWallpapers builds it, plus a
 * favourite flag that is set on the device.
 */
package com.welrovan.theme.store.beans

import java.io.Serializable

class WallpaperBean : Serializable {
    var url: String = ""
    var name: String = ""
    var title: String = ""
    var isFavorite: Boolean = false
    var favoriteCount: Int = 0
    var tags: ArrayList<String> = ArrayList()
    var wallpaperThumbUri: String = ""
    var showBadge: Boolean = false
}
