/*
 * Offers prime to non-prime users through a dialog whose confirm button starts the prime activity
 * action, limited to this app's own package. Returns true only when the dialog was shown.
 */
package com.welrovan.theme.store

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent

class StoreApplication : Application(), PrimeRateHost {
    override fun showPrimeRateDialog(activity: Activity): Boolean {
        // Prime users get no dialog and false.
        if (KKStoreTabHostActivity.isPrimeUser(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.wp_prime_title)
            .setMessage(R.string.wp_prime_message)
            .setPositiveButton(R.string.wp_prime_go) { _, _ ->
                activity.startActivity(Intent("com.welrovan.PrimeActivity").setPackage(packageName))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }
}
