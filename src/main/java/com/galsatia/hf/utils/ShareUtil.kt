package com.galsatia.hf.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File

/**
 * Shares through Umeng to one platform; the outcome goes to the given listener.
 */
object ShareUtil {

    /**
     * Shares a web page: its address, title, thumbnail (an image address) and description.
     */
    fun shareWeb(activity: Activity?, platform: SHARE_MEDIA, url: String, title: String, icon: String, msg: String, listener: UMShareListener?) {
        if (activity == null) {
            return
        }
        val web = UMWeb(url)
        web.setTitle(title)
        web.setThumb(UMImage(activity, icon))
        web.setDescription(msg)
        ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(listener).share()
    }

    /**
     * Shares an image given by its web address (starting with "http") or by a local file path.
     */
    fun shareImage(activity: Activity?, platform: SHARE_MEDIA, url: String, listener: UMShareListener?) {
        if (activity == null) {
            return
        }
        val image = if (url.startsWith("http")) UMImage(activity, url) else UMImage(activity, File(url))
        ShareAction(activity).setPlatform(platform).withMedia(image).setCallback(listener).share()
    }

    /**
     * Opens the platform's share with no content of the app's own.
     */
    fun share(activity: Activity?, platform: SHARE_MEDIA, listener: UMShareListener?) {
        if (activity == null) {
            return
        }
        ShareAction(activity).setPlatform(platform).setCallback(listener).share()
    }

    /**
     * Shows the reason a share failed, when it has one.
     */
    fun showShareError(throwable: Throwable?, context: Context?) {
        val message = throwable?.message
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
