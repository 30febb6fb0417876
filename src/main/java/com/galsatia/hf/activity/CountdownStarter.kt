/*
 * Runnable that runs the bind screen's first countdown tick.
 */
package com.galsatia.hf.activity

class CountdownStarter(private val activity: BindPhoneNumActivity) : Runnable {
    override fun run() {
        BindPhoneNumActivity.tickCountdown(activity)
    }
}
