/*
 * Renders the store's home screen to a PNG after a real permission grant, leaving time for the
 * images to load. NATIVE graphics makes drawing produce real pixels, and the qualifiers fix a
 * 360×640 dp screen at xhdpi, which is 720×1280 pixels.
 */
package com.welrovan.theme.store

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start example (start.sh): opens the store against the running store server and saves its home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StoreHomeExample {
    @Test
    fun startStore() {
        val activity = Robolectric.buildActivity(SimpleStoreActivity::class.java).setup().get()
        val perms = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Request code 123 is the one the activity asks with, so this takes the granted path.
        activity.onRequestPermissionsResult(123, perms, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Picasso's dispatcher batches on a delay: let the paused clock run while the images arrive.
        repeat(60) {
            // Sixty rounds of 100 ms on the looper clock plus 50 ms of real sleep give six seconds
            // of queued work for the app and about three seconds for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // Written relative to the working directory.
        File("target/store-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
