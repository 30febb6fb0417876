package com.galsatia.hf.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.File

/**
 * Draws views and bitmaps into JPEG files in the app's cache folder, for sharing.
 */
object ScreenshotUtil {

    /**
     * Draws [view] into a JPEG file and returns its path, or "" when nothing could be drawn or
     * saved. A view that has not been laid out (for example one kept off screen for sharing) is
     * measured at the screen width first.
     */
    fun saveViewAsImage(context: Context, view: View): String {
        try {
            if (view.width <= 0 || view.height <= 0) {
                val width = DisplayUtil.getWidthPixels(context)
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            }
            if (view.width <= 0 || view.height <= 0) {
                return ""
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // JPEG has no transparency, so transparent parts become white instead of black.
            canvas.drawColor(Color.WHITE)
            view.draw(canvas)
            val file = saveBitmap(context, bitmap, "share_" + System.currentTimeMillis() + ".jpg")
            bitmap.recycle()
            return if (file.exists() && file.length() > 0) file.path else ""
        } catch (e: Exception) {
            return ""
        } catch (e: OutOfMemoryError) {
            return ""
        }
    }

    /**
     * Returns a copy of [big] with [small] drawn on it, its top left corner at ([x], [y]); null when
     * the copy cannot be made.
     */
    fun mergeBitmap(big: Bitmap, small: Bitmap, x: Int, y: Int): Bitmap? {
        return try {
            val result = big.copy(Bitmap.Config.ARGB_8888, true) ?: return null
            val canvas = Canvas(result)
            canvas.drawBitmap(small, x.toFloat(), y.toFloat(), null)
            result
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * Writes [bitmap] as a JPEG named [name] into the cache folder (the external one when there is
     * one) and returns the file. When writing fails the returned file does not exist.
     */
    fun saveBitmap(context: Context?, bitmap: Bitmap, name: String): File {
        val dir = context?.externalCacheDir ?: context?.cacheDir ?: File(System.getProperty("java.io.tmpdir"))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, name)
        if (!FileUtil.saveBitmap(bitmap, file.path)) {
            file.delete()
        }
        return file
    }
}
