/*
 * Holds an app entry: its label, icon and component, plus a themedIcon that stays null until it is
 * assigned.
 */
package com.welrovan.theme.store.beans

import android.content.ComponentName
import android.graphics.Bitmap

class StoreItem(var label: String, var icon: Bitmap?, var componentName: ComponentName) {
    var themedIcon: Bitmap? = null
}
