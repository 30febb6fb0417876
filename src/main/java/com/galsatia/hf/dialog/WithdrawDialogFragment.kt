/*
 * Shows a bottom dialog with a fixed height of 218dp and a layout given by getLayoutId. Its four
 * texts come from the arguments Bundle that the companion's show fills. init binds the TextViews
 * from the given view, copies the Bundle values into them and registers this fragment as the click
 * listener on the go_withdraw view. A click is forwarded to the inherited listener's onAction.
 */
package com.galsatia.hf.dialog

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil

class WithdrawDialogFragment : BaseBottomDialogFragment(), View.OnClickListener {
    /**
     * These are assigned in init, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mWithdrawTitle: TextView
    lateinit var mWithdrawRealCny: TextView
    lateinit var mWithdrawServerCny: TextView
    lateinit var mWithdrawHint: TextView
    lateinit var mWithdraw: TextView

    /**
     * Only mWithdraw registers this listener, so every click comes from it, and the click is
     * dropped when no listener is set.
     */
    override fun onClick(v: View?) {
        val l = listener
        if (l != null) {
            l.onAction()
        }
    }

    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 218f)
    }

    override fun getLayoutId(): Int {
        return R.layout.withdraw_dialog
    }

    override fun init(v: View) {
        mWithdrawTitle = v.findViewById(R.id.withdraw_title)
        mWithdrawRealCny = v.findViewById(R.id.withdraw_real_cny)
        mWithdrawServerCny = v.findViewById(R.id.withdraw_server_cny)
        mWithdrawHint = v.findViewById(R.id.withdraw_hint)
        mWithdraw = v.findViewById(R.id.go_withdraw)
        mWithdraw.setOnClickListener(this)
        // A missing key yields null, which TextView displays as empty text.
        if (arguments != null) {
            mWithdrawTitle.text = arguments?.getString(TITLE)
            mWithdrawRealCny.text = arguments?.getString(REAL_CNY)
            mWithdrawServerCny.text = arguments?.getString(SERVER_CNY)
            mWithdrawHint.text = arguments?.getString(HINT)
        }
    }

    companion object {

        val TITLE = "TITLE"
        val REAL_CNY = "REAL_CNY"
        val SERVER_CNY = "SERVER_CNY"
        val HINT = "HINT"

        fun show(f: FragmentManager, title: String, realCny: String, serverCny: String, hint: String) {
            val d = WithdrawDialogFragment()
            val b = Bundle()
            b.putString(TITLE, title)
            b.putString(REAL_CNY, realCny)
            b.putString(SERVER_CNY, serverCny)
            b.putString(HINT, hint)
            d.arguments = b
            // A fixed tag is used here, unlike the per-instance tag in MessageDialogFragment.
            d.show(f, "WithdrawDialogFragment")
        }
    }
}
