package com.galsatia.hf.dialog

import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.manager.AlipayBinder
import com.galsatia.hf.manager.ApiFactory
import com.galsatia.hf.activity.WithdrawNewActivity
import com.galsatia.hf.utils.DensityUtil

class BindAccountDialogFragment : BaseBottomDialogFragment(), View.OnClickListener {
    private var accountType: Int = 0

    override fun onClick(v: View?) {
        when(accountType) {
            R.string.alipay -> {
                activity?.let {
                    when(it) {
                        is WithdrawNewActivity -> {
                            val alipayController = AlipayBinder()
                            alipayController.setup(it).listener = WithdrawNewActivity.BindAlipayCallback(it)
                        }
                    }
                }
                dismissAllowingStateLoss()
            }
            R.string.wechat -> {
                activity?.let {
                    when(it) {
                        is WithdrawNewActivity -> {
                            if (it.bindController == null) {
                                it.bindController = ApiFactory().bindWxController()
                            }
                            it.bindController!!.listener = WithdrawNewActivity.BindWxPayCallback(it)
                        }
                    }
                }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun getDialogHeight(): Int {
        return DensityUtil.dp2px(activity, 148f)
    }

    override fun getLayoutResId(): Int = R.layout.dialog_bottom_bind_account

    override fun initViews(parentView: View) {
        val bindTitle = parentView.findViewById<TextView>(R.id.bind_title)
        parentView.findViewById<TextView>(R.id.bind).setOnClickListener(this)

        if (arguments != null) {
            accountType = arguments!!.getInt("account")
            bindTitle.text = activity!!.resources.getString(R.string.pls_bind_account, activity!!.resources.getString(accountType))
        }
    }
}
