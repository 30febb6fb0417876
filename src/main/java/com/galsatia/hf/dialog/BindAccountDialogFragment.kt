/*
 * Shows a bottom dialog asking the user to bind the account type passed as the "account" argument,
 * a string resource id that sets both the title and the bind button's action. For alipay it starts
 * an AlipayBinder on the hosting WithdrawNewActivity, and for wechat it sets a listener on that
 * activity's bindController. Either way the dialog then dismisses itself, even under another host.
 */
package com.galsatia.hf.dialog

import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.account.AlipayBinder
import com.galsatia.hf.account.ApiFactory
import com.galsatia.hf.activity.WithdrawNewActivity
import com.galsatia.hf.utils.DisplayUtil

class BindAccountDialogFragment : BaseBottomDialogFragment(), View.OnClickListener {
    /**
     * Holds a string resource id; it stays 0 without arguments, which matches neither branch, so
     * the button then does nothing.
     */
    private var accountType: Int = 0

    override fun onClick(v: View?) {
        when(accountType) {
            R.string.alipay -> {
                activity?.let {
                    when(it) {
                        is WithdrawNewActivity -> {
                            val alipayController = AlipayBinder()
                            alipayController.bind(it).listener = it.BindAlipayCallback()
                        }
                    }
                }
                dismissAllowingStateLoss()
            }
            R.string.wechat -> {
                activity?.let {
                    when(it) {
                        is WithdrawNewActivity -> {
                            // Created once and kept on the activity, so later taps only replace
                            // its listener.
                            if (it.bindController == null) {
                                it.bindController = ApiFactory().create()
                            }
                            it.bindController!!.listener = it.BindWxPayCallback()
                        }
                    }
                }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 148f)
    }

    override fun getLayoutId(): Int = R.layout.dialog_bottom_bind_account

    override fun init(parentView: View) {
        val bindTitle = parentView.findViewById<TextView>(R.id.bind_title)
        parentView.findViewById<TextView>(R.id.bind).setOnClickListener(this)

        if (arguments != null) {
            accountType = arguments!!.getInt("account")
            bindTitle.text = activity!!.resources.getString(R.string.pls_bind_account, activity!!.resources.getString(accountType))
        }
    }
}
