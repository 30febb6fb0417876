package com.galsatia.hf.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Files of saved pictures: the gallery folder they go to, and writing or copying them there.
 */
object FileUtil {

    /**
     * The folder saved pictures go to, created when missing, as a path ending in a separator so a
     * file name can be appended directly.
     */
    fun getPictureDir(): String {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.path + File.separator
    }

    /**
     * Writes [bitmap] as a JPEG to [fileName]; false when it cannot be written.
     */
    fun saveBitmap(bitmap: Bitmap, fileName: String): Boolean {
        val file = File(fileName)
        file.parentFile?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        var out: FileOutputStream? = null
        return try {
            out = FileOutputStream(file)
            val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            written
        } catch (e: IOException) {
            false
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Copies [source] to [target], creating the target's folder; false when the copy fails.
     */
    fun copyFile(source: File, target: File): Boolean {
        if (!source.isFile) {
            return false
        }
        target.parentFile?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        return try {
            FileInputStream(source).use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: IOException) {
            false
        }
    }
}
