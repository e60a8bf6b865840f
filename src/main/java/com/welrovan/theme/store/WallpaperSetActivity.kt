/*
 * Shows a saved wallpaper scaled to the view's height and lets a slide button pan across the part
 * wider than the view. A button sets the whole bitmap as the system wallpaper. start opens the
 * screen for a WallpaperBean naming a file under WallpaperBeanCache.wallpaperPath, and
 * saveWallpaper writes such files. A missing bean or an undecodable file closes the screen at
 * once.
 */
package com.welrovan.theme.store

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.model.creative.cropper.util.logError
import com.welrovan.theme.store.beans.WallpaperBean
import com.welrovan.theme.store.util.WallpaperBeanCache
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WallpaperSetActivity : AppCompatActivity(), SlideButton.SlideListener {
    lateinit var imageView: ImageView
    lateinit var slideButton: SlideButton
    private var bitmap: Bitmap? = null
    /**
     * -1 means the button has not moved yet; showPart then starts at the middle.
     */
    private var slideOffset = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? gives null for a missing or wrongly typed extra, which ends in finish below.
        val bean = intent.getSerializableExtra(EXTRA_BEAN) as? WallpaperBean
        bitmap = bean?.let { BitmapFactory.decodeFile(WallpaperBeanCache.wallpaperPath + it.name) }
        val shown = bitmap
        if (shown == null) {
            finish()
            return
        }
        setContentView(R.layout.wallpaper_set_layout)
        imageView = findViewById(R.id.wp_set_image)
        slideButton = findViewById(R.id.wp_set_slide)
        imageView.setImageBitmap(shown)
        // The view has no height until laid out, so the pan is recomputed on every layout change.
        imageView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> showPart() }
        slideButton.setListener(this)
        findViewById<Button>(R.id.wp_set_button).setOnClickListener {
            try {
                WallpaperManager.getInstance(this).setBitmap(shown)
                Toast.makeText(this, R.string.wp_set_done, Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                e.logError()
            }
        }
    }

    override fun onSlideChanged(offset: Int, trackWidth: Int) {
        slideOffset = offset
        showPart()
    }

    private fun showPart() {
        val b = bitmap ?: return
        if (imageView.height == 0) return
        val scale = imageView.height.toFloat() / b.height
        imageView.imageMatrix = Matrix().apply { setScale(scale, scale) }
        // Example: a 2000 by 1000 bitmap in a 400 by 500 view scales by 0.5 to 1000 wide, leaving
        // 600 to pan.
        val extra = b.width * scale - imageView.width
        val max = slideButton.maxOffset
        if (slideOffset < 0) slideOffset = max / 2
        // The offset maps linearly onto that overflow: with maxOffset 200, offset 100 scrolls 300.
        // A bitmap no wider than the view, or a zero maxOffset, stays at 0.
        imageView.scrollX = if (extra > 0 && max > 0) (extra * slideOffset.coerceIn(0, max) / max).toInt() else 0
    }

    companion object {
        const val EXTRA_BEAN = "extra_bean"

        @JvmStatic
        fun start(context: Context, bean: WallpaperBean?) {
            val intent = Intent(context, WallpaperSetActivity::class.java).putExtra(EXTRA_BEAN, bean)
            // Starting an activity from a non-activity context needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun saveWallpaper(bitmap: Bitmap?, name: String) {
            if (bitmap == null) return
            val file = File(WallpaperBeanCache.wallpaperPath + name)
            // Writing to a .part file and then renaming means the final name, which
            // DownloadAdapter checks for, appears only once the image is complete.
            val temp = File(file.path + ".part")
            try {
                file.parentFile?.mkdirs()
                // A name ending in .png in any case is saved as PNG; anything else is saved as
                // JPEG at quality 95.
                val format = if (name.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                FileOutputStream(temp).use { bitmap.compress(format, 95, it) }
                if (!temp.renameTo(file)) throw IOException("cannot save $file")
            } catch (e: IOException) {
                e.logError()
            }
        }
    }
}
