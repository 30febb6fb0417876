/*
 * Reads the app's own version code and version name from the package manager, falling back to 0 or
 * an empty string when the context is null.
 */
package com.galsatia.hf.utils

import android.content.Context

/**
 * 应用信息工具类
 */
object AppUtils {

    /**
     * Also returns 0 when the context has no package manager, because version keeps its starting
     * value.
     */
    fun getVersion(c: Context?): Int {
        var version = 0
        if (c != null) {
            c.packageManager?.run {
                val pf = getPackageInfo(c.packageName, 0)
                if (pf != null) {
                    version = pf.versionCode
                }
            }
        }
        return version
    }

    fun getVersionName(c: Context?): String {
        var versionName = ""
        if (c != null) {
            c.packageManager?.run {
                val pf = getPackageInfo(c.packageName, 0)
                if (pf != null) {
                    versionName = pf.versionName
                }
            }
        }
        return versionName
    }
}
