/*
 * Collects a wallet address in a bottom sheet, checks it locally with AddressValidator, then posts
 * it to the wallet-binding endpoint and hands the bound address to a listener. init binds the
 * views, attaches the text watcher and opens the keyboard; onClick validates the text before
 * submitWallet disables the commit button and sends the form. WalletBindCallback holds the dialog,
 * restores the button, and either dismisses and notifies resultListener or shows a message in
 * mHintMsg. Factory.show returns the instance, on which setResultListener must be called before a
 * reply arrives for the result to be delivered.
 */
package com.galsatia.hf.dialog

import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.account.BindingHolder
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.AddressValidator
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.InputManagerUtils
import com.galsatia.hf.utils.JsonStatusUtils
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject

class InputBtcWalletAddressBottomDialog : BaseBottomDialogFragment(), View.OnClickListener {

    private val textWatcher = AddressTextWatcher()
    lateinit var mEditNum: EditText
    lateinit var mHintMsg: TextView
    lateinit var mCommitTextView: TextView

    /**
     * Fixed sheet height of 476 dp, converted to pixels for the current screen density.
     */
    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 476f)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_bottom_input_btc_wallet
    }

    override fun init(view: View) {
        mCommitTextView = view.findViewById(R.id.commit)
        mCommitTextView.setOnClickListener(this)
        mEditNum = view.findViewById(R.id.wallet_account)
        mEditNum.addTextChangedListener(textWatcher)
        mHintMsg = view.findViewById(R.id.hint_text)
        mEditNum.requestFocusFromTouch()
        // open the soft keyboard shortly after the views are bound
        mEditNum.postDelayed({ InputManagerUtils.showHideKeyBoard(activity, mEditNum, true) }, 300)
    }

    override fun onClick(v: View?) {
        // A null view ends the click handling with no effect.
        val id = v?.id ?: return
        when (id) {
            R.id.commit -> {
                val text = mEditNum.text
                // Empty input does nothing at all: no request is sent and no hint is shown; only
                // non-empty, invalid text sets the error hint.
                if (text != null && !TextUtils.isEmpty(text.toString())) {
                    if (isValidAddress(text.toString())) {
                        submitWallet()
                    } else {
                        mHintMsg.text = getString(R.string.wallet_address_is_error)
                    }
                }
            }
        }
    }

    /**
     * True only for non-empty text that AddressValidator accepts.
     */
    private fun isValidAddress(s: String): Boolean {
        return !TextUtils.isEmpty(s) && AddressValidator.isValid(s)
    }

    /**
     * Read by WalletBindCallback on success; if it is still null, a successful binding only
     * dismisses the dialog.
     */
    private var resultListener: BindingHolder.BindingListener? = null

    fun setResultListener(resultListener: BindingHolder.BindingListener) {
        this.resultListener = resultListener
    }


    private fun submitWallet() {
        val walletAddress = mEditNum.text.toString()
        // If the fragment is detached, it returns before the label or clickability are touched, so
        // the button is unchanged.
        if (activity == null) return
        if (TextUtils.isEmpty(walletAddress)) {
            return
        }
        // Saved so that both callback paths can put back the label shown before "verifying".
        commitLabel = mCommitTextView.text
        mCommitTextView.text = getString(R.string.verification_ing)
        // Blocks repeat submits while the request is in flight; the callback makes the button
        // clickable again, with its label back, on any server reply or error.
        mCommitTextView.isClickable = false
        val uid = AccountManager.instance.uid
        val httpClient = HttpClient.instance
        val callback = WalletBindCallback(this, walletAddress)
        val url = HttpApi.API_URL + "mobile/v2/walletBinding"
        // The uid goes into the map from HttpApi.getParams, which is passed as headers; the
        // address travels only in the form body.
        val headers = HttpApi.getParams()
        headers.put("uid", uid)
        val body = FormBody.Builder().add("wallet", walletAddress).build()
        httpClient.post(url, headers, body, callback)
    }

    /**
     * The keyboard is hidden after every dismissal through this method, including the one made on
     * a successful bind.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        InputManagerUtils.showHideKeyBoard(activity, mEditNum, false)
    }

    /**
     * Stays empty until the first submit stores the real label.
     */
    private var commitLabel: CharSequence = ""

    /**
     * A nested, not inner, class, so it reaches the dialog's views and fields through the dialog
     * passed in.
     */
    class WalletBindCallback(private val dialog: InputBtcWalletAddressBottomDialog, private val walletAddress: String) : JsonCallback() {
        /**
         * Array-shaped replies are ignored.
         */
        override fun onSuccess(response: JSONArray?) {}

        override fun onSuccess(response: JSONObject?) {
            dialog.mCommitTextView.isClickable = true
            dialog.mCommitTextView.text = dialog.commitLabel
            // A null reply or one without a "status" object re-enables the button but leaves the
            // hint text as it was.
            if (response != null) {
                val statusData = response.optJSONObject("status")
                if (statusData != null) {
                    val status = JsonStatusUtils.parserStatus(statusData)
                    // Status code 0 counts as success: the dialog is dismissed first, then the
                    // listener gets the submitted address.
                    if (status.code == 0) {
                        dialog.dismissAllowingStateLoss()
                        dialog.resultListener?.onBound(walletAddress)
                    } else {
                        dialog.mHintMsg.text = status.msg
                    }
                }
            }

        }

        /**
         * Every failure code shows the same fixed message.
         */
        override fun onFailure(code: Int) {
            dialog.mCommitTextView.isClickable = true
            dialog.mCommitTextView.text = dialog.commitLabel
            dialog.mHintMsg.setText(R.string.bind_alipay_failure)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class AddressTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * The error hint is cleared only when the field becomes empty; editing non-empty text
         * keeps the old message.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (TextUtils.isEmpty(s)) {
                mHintMsg.text = ""
            }
        }
    }

    companion object Factory {
        /**
         * Shows the new dialog under a fixed tag and returns it so the caller can attach a
         * listener.
         */
        fun show(manager: FragmentManager): InputBtcWalletAddressBottomDialog {
            val dialog = InputBtcWalletAddressBottomDialog()
            dialog.show(manager, "InputBtcWalletAddressBottomDialog")
            return dialog
        }
    }
}
