// Stand-in for com.model.creative.cropper.util.logError (outside library): logs the throwable.
package com.model.creative.cropper.util

import android.util.Log

fun Throwable.logError() {
    Log.e("logError", message ?: javaClass.name, this)
}
