/*
 * Extracts a zip into a target folder on an AsyncTask background thread. It returns true on
 * success, and false after logging an IOException.
 */
package com.welrovan.theme.store.util

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class UnzipTask(
    private val zipPath: String,
    private val toDir: String,
    @Suppress("unused") private val ctx: Context
) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        return try {
            val root = File(toDir).canonicalFile
            ZipFile(zipPath).use { zip ->
                if (!root.isDirectory && !root.mkdirs()) throw IOException("cannot create $root")
                for (entry in zip.entries()) {
                    val out = File(root, entry.name).canonicalFile
                    // Every entry must resolve strictly inside the target folder. A name like ../x
                    // ends the whole extraction with false, and files already written stay in
                    // place. Adding the separator also rejects a sibling folder: /data/t2 does not
                    // count as inside /data/t.
                    if (!out.path.startsWith(root.path + File.separator)) {
                        throw IOException("entry outside the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                        continue
                    }
                    // Creates the parent folders for files whose directory entries are missing or
                    // come later in the zip.
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(out).use { input.copyTo(it) }
                    }
                }
            }
            true
        } catch (e: IOException) {
            Log.e("UnzipTask", "unzip $zipPath failed", e)
            false
        }
    }
}
