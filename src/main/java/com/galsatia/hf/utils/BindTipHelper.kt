package com.galsatia.hf.utils

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.FragmentManager

import com.galsatia.hf.dialog.BindAccountDialogFragment

/**
 * Tells the user that a payout account must be bound first, and offers to bind it.
 */
object BindTipHelper {

    /**
     * @param account the account's name resource, R.string.alipay or R.string.wechat; the dialog
     * starts that account's binding
     */
    fun show(fm: FragmentManager, @StringRes account: Int) {
        val dialog = BindAccountDialogFragment()
        val args = Bundle()
        args.putInt("account", account)
        dialog.arguments = args
        dialog.show(fm, "BindAccountDialogFragment")
    }
}
