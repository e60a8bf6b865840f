/*
 * Lets an activity ask the app to offer prime; true means a dialog was shown.
 */
package com.welrovan.theme.store

import android.app.Activity

interface PrimeRateHost {
    fun showPrimeRateDialog(activity: Activity): Boolean
}
