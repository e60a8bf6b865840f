/*
 * Holds the theme root folder path, which stays empty until assigned, and checks whether a file
 * exists.
 */
package com.welrovan.theme.store.util

import java.io.File

object PathUtils {
    @JvmField
    var rootPath: String = ""

    @JvmStatic
    fun fileExists(path: String): Boolean = File(path).exists()
}
