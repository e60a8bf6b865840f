// Stand-in for the billing service's purchase screen (action "com.welrovan.PrimeActivity"): no
// store to buy from, so it always answers "not purchased" and finishes. Only a test's own call to
// setPurchased may make the user prime.
package com.welrovan.theme.store.billing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast

class PrimeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toast.makeText(this, "not purchased", Toast.LENGTH_SHORT).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        private const val PREFS = "billing"
        private const val KEY = "prime_purchased"

        @JvmStatic
        fun isPurchased(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

        @JvmStatic
        fun setPurchased(ctx: Context, purchased: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, purchased).apply()
        }
    }
}
