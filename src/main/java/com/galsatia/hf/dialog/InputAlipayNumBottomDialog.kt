/*
 * Collects an Alipay account in a bottom dialog and submits it for binding. init wires the views,
 * focuses the field and opens the keyboard shortly afterwards. Tapping commit ignores empty input,
 * shows an error for text that is neither a phone number nor an email, and otherwise calls
 * submitAlipayBinding. That method locks the button and posts the account. AlipayBindCallback
 * unlocks it and either dismisses the dialog and notifies the listener, or shows the server's
 * message.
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
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.InputManagerUtils
import com.galsatia.hf.utils.JsonStatusUtils
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

class InputAlipayNumBottomDialog : BaseBottomDialogFragment(), View.OnClickListener {
    lateinit var mEditNum: EditText
        private set
    lateinit var mHintMsg: TextView
        private set
    lateinit var mCommitTextView: TextView
        private set

    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 476f)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_bottom_input_alipay
    }

    override fun init(view: View) {
        mCommitTextView = view.findViewById(R.id.commit)
        mCommitTextView.setOnClickListener(this)
        mEditNum = view.findViewById(R.id.alipay_account)
        mEditNum.addTextChangedListener(textWatcher)
        mHintMsg = view.findViewById(R.id.hint_text)

        mEditNum.requestFocusFromTouch()
        // Posted on the edit view to run 300 ms after init, once focus has been requested.
        mEditNum.postDelayed({
            InputManagerUtils.showHideKeyBoard(activity, mEditNum, true)
        }, 300)
    }

    private var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Clearing the field also clears any earlier error text.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (TextUtils.isEmpty(s)) {

                mHintMsg.text = ""
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when (v.id) {
            R.id.commit -> {
                // Empty input does nothing and shows no hint.
                if (mEditNum.text == null || TextUtils.isEmpty(mEditNum.text.toString())) {
                    //无效判断
                } else {
                    val alipayNum = mEditNum.text.toString()
                    if (isValidInput(alipayNum)) {
                        submitAlipayBinding()
                    } else {
                        mHintMsg.text = getString(R.string.input_alipay_num_error)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun submitAlipayBinding() {
        val alipay_num = mEditNum.text.toString()

        if (activity == null || TextUtils.isEmpty(alipay_num)) {
            return
        }

        // The button stays unclickable until AlipayBindCallback answers, on either success or
        // failure; then it gets its label back.
        commitLabel = mCommitTextView.text
        mCommitTextView.text = getString(R.string.verification_ing)
        mCommitTextView.isClickable = false

        val uid = AccountManager.instance.uid
        val dataCallback = AlipayBindCallback()

        val url = HttpApi.API_URL + "mobile/v2/alipayBinding"
        val params = HttpApi.getParams()
        // The uid goes in the query params and the account goes in the form body.
        params.put("uid", uid)

        val body = FormBody.Builder()
                .add("alipay", alipay_num)
                .build()

        HttpClient.instance.post(url, params, body, dataCallback)
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        // Hides the keyboard each time the dialog is dismissed this way.
        InputManagerUtils.showHideKeyBoard(activity, mEditNum, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the button's label from before the request so both callback paths can restore it.
     */
    private var commitLabel: CharSequence = ""

    inner class AlipayBindCallback : JsonCallback() {
        override fun onSuccess(array: JSONArray?) {
        }

        override fun onSuccess(json: JSONObject?) {
            // The button is restored before the null and status checks, so a null body or a
            // missing status still re-enables it.
            mCommitTextView.isClickable = true
            mCommitTextView.text = commitLabel
            val result: JsonStatusUtils.Status
            if (json == null) {
                return
            }
            val status = json.optJSONObject("status") ?: return
            result = JsonStatusUtils.parserStatus(status)
            // A status code of 0 counts as a successful bind; any other code shows the status
            // message.
            if (result.code == 0) {
                dismissAllowingStateLoss()
                if (listener != null) {
                    listener!!.onAction()
                }
            } else {
                mHintMsg.text = result.msg
            }
        }

        /**
         * Every failure code produces the same generic message.
         */
        override fun onFailure(code: Int) {
            mCommitTextView.isClickable = true
            mCommitTextView.text = commitLabel
            mHintMsg.setText(R.string.bind_alipay_failure)
        }
    }

    companion object {

        private fun isValidInput(input: String): Boolean {
            return isPhoneNumber(input) || isEmailAddress(input)
        }

        private fun isPhoneNumber(number: String): Boolean {
            // Matches exactly 11 digits, where the first is 1 and the second is 3 through 9. An
            // input starting with 12 is rejected.
            return Pattern.compile("^1[3456789]\\d{9}$").matcher(number).matches()
        }

        private fun isEmailAddress(address: String): Boolean {
            // Traced example: a.b@c-d.com matches as "a", ".b", "@", "c", "-d", ".com". Text with
            // no @ or no dot after the @ fails.
            return Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$").matcher(address).matches()
        }

        /**
         * Creates a dialog, shows it under a fixed fragment tag and returns it so the caller can
         * configure it.
         */
        private fun showDialog(fm: FragmentManager): InputAlipayNumBottomDialog {
            val dialog = InputAlipayNumBottomDialog()
            dialog.show(fm, "InputAlipayNumBottomDialog")
            return dialog
        }
    }
}
