/*
 * Holds a shared, nullable base path and reports prime status by asking PrimeActivity.isPurchased.
 */
package com.welrovan.theme.store

import android.content.Context
import com.welrovan.theme.store.billing.PrimeActivity

class KKStoreTabHostActivity {
    companion object {
        @JvmField
        var basePath: String? = null

        @JvmStatic
        fun isPrimeUser(ctx: Context): Boolean = PrimeActivity.isPurchased(ctx)
    }
}
