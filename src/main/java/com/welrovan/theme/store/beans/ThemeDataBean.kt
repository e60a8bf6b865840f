/*
 * A serializable record for one store theme as ThemeFragment.parseThemes fills it, with
 * device-side state such as the favourite flag and the image folder kept alongside.
 */
package com.welrovan.theme.store.beans

import java.io.Serializable

class ThemeDataBean : Serializable {
    var themeName: String = ""
    var themeId: Int = 0
    var likeCount: Int = 0
    var zipSize: Double = 0.0
    var isPrime: Boolean = false
    var previews: ArrayList<String> = ArrayList()
    var previewUrl: String? = null
    var tagCategory: ArrayList<String> = ArrayList()
    var categoryName: String? = null
    var zipUrl: String? = null
    var isDownloadable: Boolean = false
    var themePackageName: String = ""
    var imgFilePath: String = ""
    var isFavorite: Boolean = false
}
