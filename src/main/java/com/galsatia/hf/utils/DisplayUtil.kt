/*
 * Converts dp to pixels and reads the display's pixel sizes from the context's metrics.
 */
package com.galsatia.hf.utils

import android.content.Context

/**
 * Screen sizes and dp conversion.
 */
object DisplayUtil {

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 5
        // px.
        return (dp * density + 0.5f).toInt()
    }

    @JvmStatic
    fun getWidthPixels(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getWindowHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
