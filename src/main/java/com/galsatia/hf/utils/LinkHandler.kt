package com.galsatia.hf.utils

import android.content.Context
import com.galsatia.hf.activity.WebViewActivity

/**
 * Opens a link from the server: an http(s) address in [WebViewActivity], anything else as an app
 * route through [RouterUtils.openPage].
 */
object LinkHandler {

    fun handleLink(link: String, context: Context) {
        val lower = link.trim().lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            WebViewActivity.startActivity(context, link.trim())
        } else {
            RouterUtils.openPage(link, context)
        }
    }
}
