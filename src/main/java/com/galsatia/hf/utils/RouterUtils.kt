/*
 * Opens an ARouter page from a route string such as PAGE_ONLINE_DEVICE_ACTIVITY, parsing it as a
 * Uri and navigating from the given context.
 */
package com.galsatia.hf.utils

import android.content.Context
import android.net.Uri
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.launcher.ARouter

object RouterUtils {
    const val PAGE_ONLINE_DEVICE_ACTIVITY = "/activity/OnlineDeviceActivity"//在线设备列表页
    const val PAGE_OFFLINE_DEVICE_ACTIVITY = "/activity/OfflineDeviceActivity"//离线设备列表页


    fun openPage(url: String, context: Context) {
        val uri: Uri = Uri.parse(url)
        try {
            // All four callback hooks are empty, so a lost or interrupted route gives no feedback.
            // Any exception from building or navigating is caught and dropped.
            ARouter.getInstance().build(uri).navigation(context, object : NavigationCallback {
                override fun onLost(postcard: Postcard?) {
                }

                override fun onFound(postcard: Postcard?) {
                }

                override fun onInterrupt(postcard: Postcard?) {
                }

                override fun onArrival(postcard: Postcard?) {
                }

            })
        } catch (e: Exception) {
        }
    }
}
