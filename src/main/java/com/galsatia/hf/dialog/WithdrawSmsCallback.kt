/*
 * Receives the verification result for the dialog. On success, if the dialog is resumed and hosted
 * by a WithdrawNewActivity, it asks that activity to withdraw and then dismisses.
 * showResendMessage puts the message into the dialog's resend area and reveals it.
 */
package com.galsatia.hf.dialog

import android.view.View

import com.galsatia.hf.activity.WithdrawNewActivity
import com.galsatia.hf.data.sms.SmsCodeSender

class WithdrawSmsCallback(private val dialog: InputPhoneNumBottomDialog): SmsCodeSender.SmsCallback{
    override fun onSuccess(phone: String) {
        if (dialog.isResumed) {
            val activity = dialog.activity
            if (activity != null && activity is WithdrawNewActivity) {
                activity.doWithdraw()
            }
        }
        // Dismissed whether or not the withdrawal ran.
        dialog.dismissAllowingStateLoss()
    }

    override fun showResendMessage(msg: String) {
        dialog.mReSendMsg.text = msg
        dialog.mReSendLayout.visibility = View.VISIBLE
    }
}
