/*
 * A plain Activity whose only member returns the fixed component name "index".
 */
package com.galsatia.hf.activity

import android.app.Activity

class ReactNativeActivity : Activity() {

    fun getMainComponentName(): String? {
        return "index"
    }

}
