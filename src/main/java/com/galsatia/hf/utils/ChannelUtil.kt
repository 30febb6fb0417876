/*
 * Returns the cached channel when there is one and asks the package manager only when it is empty.
 * A missing meta-data bundle, a missing key or a failed package lookup all give an empty string.
 */
package com.galsatia.hf.utils

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

/**
 * The distribution channel: the manifest's CHANNEL meta-data, cached in SPUtils.CHANNEL.
 */
object ChannelUtil {

    fun getChannel(context: Context): String {
        var channel = SPUtils[context, SPUtils.CHANNEL, ""] as String
        if (TextUtils.isEmpty(channel)) {
            channel = try {
                val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                info.metaData?.getString("CHANNEL") ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
            // An empty result is not stored, so the lookup runs again on the next call.
            if (!TextUtils.isEmpty(channel)) {
                SPUtils[context, SPUtils.CHANNEL] = channel
            }
        }
        return channel
    }
}
