package com.galsatia.hf.utils

import android.app.Activity
import android.content.Context
import com.tendcloud.tenddata.TCAgent

object StatisticsUtils {

    fun onPageStart(a: Activity) {
        // Pages are keyed by fully qualified class name. onPageEnd must receive the same activity
        // to close the page.
        TCAgent.onPageStart(a, a.javaClass.name)
    }

    fun onPageEnd(a: Activity) {
        TCAgent.onPageEnd(a, a.javaClass.name)
    }

    fun onEvent(c: Context, v: String) {
        TCAgent.onEvent(c, v)
    }


    fun onEvent(c: Context, k: String, v: String) {
        TCAgent.onEvent(c, k, v);
    }

}
