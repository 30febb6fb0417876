/*
 * Runnable that advances the dialog's countdown by one tick.
 */
package com.galsatia.hf.dialog

class CountdownTask(private val dialog: InputPhoneNumBottomDialog) : Runnable{

    override fun run() {
        dialog.countdownTick()
    }
}
