/*
 * Builds a Toast from a string resource without showing it.
 */
package com.welrovan.theme.store.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    @JvmStatic
    fun makeText(ctx: Context, resId: Int, duration: Int): Toast = Toast.makeText(ctx, resId, duration)
}
