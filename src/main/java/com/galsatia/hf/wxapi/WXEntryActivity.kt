package com.galsatia.hf.wxapi

import android.app.Activity
import android.os.Bundle

/**
 * The entry WeChat starts to hand back its answers (WeChat looks it up as
 * <package>.wxapi.WXEntryActivity): passes the intent to [WxApiHelper] and closes.
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxApiHelper.handleIntent(this, intent)
        finish()
    }
}
