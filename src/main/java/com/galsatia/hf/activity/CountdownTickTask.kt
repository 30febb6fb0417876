/*
 * Runnable that is re-posted each second to run the next countdown tick.
 */
package com.galsatia.hf.activity

class CountdownTickTask(private val activity: BindPhoneNumActivity) : Runnable {
    override fun run() {
        BindPhoneNumActivity.tickCountdown(activity)
    }
}
