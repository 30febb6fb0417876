/*
 * Bottom sheet that sends an SMS code, counts down before a resend is allowed, and verifies the
 * four digits the user types. init wires the views and calls requestSmsCode, which starts
 * countdownTick and asks SmsCodeSender to send a code. The send callback stores the phone number
 * that verification later uses. Each edit of mEditNum is copied into four digit boxes. Once four
 * characters are present and a phone number is stored, verifySms passes them to SmsCodeSender with
 * a WithdrawSmsCallback. The countdown field also serves as the idle flag: it equals 60 only when
 * no countdown is running, and both sending paths check it.
 */
package com.galsatia.hf.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.galsatia.hf.R
import com.galsatia.hf.data.sms.SmsCodeSender
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.InputManagerUtils

class InputPhoneNumBottomDialog : BaseBottomDialogFragment(), View.OnClickListener {


    /**
     * Holds the four digit boxes. It stays null until init runs, so the watcher changes no
     * boxes before then.
     */
    private var numViews: Array<TextView>? = null
    lateinit var mEditNum: EditText

    /**
     * Seconds left. It is reset to 60 when a countdown ends, so 60 means idle and lets a new code
     * be requested.
     */
    private var countdown = 60

    private lateinit var mTime: TextView
    private lateinit var mReSend: TextView
    lateinit var mReSendLayout: View
    lateinit var mReSendMsg: TextView

    /**
     * Number returned by the send callback. It stays empty until then, which keeps
     * afterTextChanged from verifying.
     */
    private var phone: String = ""

    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputManagerUtils.showHideKeyBoard(activity, mEditNum, false)
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        false
    }

    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 476f)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_bottom_send_sms
    }


    private val textWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            if (s != null) {
                val code = s.toString()
                // Verification fires on every change that leaves exactly four characters, such as
                // typing the fourth digit. It does nothing while no phone number has come back
                // from the send.
                if (!TextUtils.isEmpty(phone) && code.length == 4) {
                    verifySms(phone, code)
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Mirrors each typed digit into its own box and clears the remaining boxes.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            numViews?.let {
                if (s != null) {
                    val digits = s.toString()
                    val length = digits.length
                    for (i in 0 until (length)) {
                        val item = digits.get(i).toString()
                        if (numViews!!.size > i) {
                            numViews!![i].text = item
                        }
                    }
                    // The range runs up to size inclusive, and the size check skips the index past
                    // the end. For "12", boxes three and four are cleared.
                    for (i in length..numViews!!.size) {
                        if (numViews!!.size > i) {
                            numViews!![i].text = ""
                        }
                    }
                }
            }
        }
    }


    override fun init(view: View) {

        // This local value only fills the display; verification uses the phone field set by the
        // send callback.
        val phone = arguments?.getString("phone")
        view.findViewById<TextView>(R.id.phone_num).text = phone

        val mNum1 = view.findViewById<TextView>(R.id.num1)
        val mNum2 = view.findViewById<TextView>(R.id.num2)
        val mNum3 = view.findViewById<TextView>(R.id.num3)
        val mNum4 = view.findViewById<TextView>(R.id.num4)
        numViews = arrayOf(mNum1, mNum2, mNum3, mNum4)

        view.findViewById<View>(R.id.close).setOnClickListener(this)
        mEditNum = view.findViewById(R.id.edit_num)
        mEditNum.addTextChangedListener(textWatcher)
        mEditNum.setOnEditorActionListener(editorActionListener)
        mTime = view.findViewById(R.id.time)

        mReSendLayout = view.findViewById(R.id.resend_layout)
        mReSend = view.findViewById(R.id.resend)
        mReSend.setOnClickListener(this)
        mReSendMsg = view.findViewById(R.id.resend_msg)

        mNum1.requestFocusFromTouch()

        mNum1.postDelayed({
            InputManagerUtils.showHideKeyBoard(activity, mEditNum, true)
        }, 300)

        requestSmsCode()
    }




    // Ticks once a second; when the countdown runs out the resend option is shown.
    @SuppressLint("SetTextI18n")
    internal fun countdownTick() {
        // The value is read before the decrement. Starting at 60, the ticks show (60) down to (0).
        // The next tick reads -1, restores 60 and shows the resend layout.
        val count = countdown--
        if (count < 0) {
            countdown = 60
            mReSendLayout.visibility = View.VISIBLE
            mTime.visibility = View.INVISIBLE
        } else {
            mTime.visibility = View.VISIBLE
            mTime.text = "($count)"
            // Each tick schedules the next one a second later on mTime's handler.
            mTime.postDelayed(CountdownTask(this), 1000)
        }
    }


    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.close -> {
                    dismissAllowingStateLoss()
                }
                R.id.resend -> {
                    if (activity != null) {
                        // Only acts while idle (countdown at 60), so resend taps are ignored while
                        // a countdown is running.
                        if (activity != null && countdown == 60) {
                            Toast.makeText(activity, R.string.resend_sms_pls_look, Toast.LENGTH_SHORT).show()
                            requestSmsCode()
                        }
                    }
                }

            }
        }
    }


    private fun requestSmsCode() {
        val activity = activity
        if (activity != null && countdown == 60) {

            // The first tick is posted rather than called, so it runs later on mTime's queue.
            mTime.post { countdownTick() }
            SmsCodeSender.sendSmsCode(activity, object : SmsCodeSender.SmsCallback {

                override fun onSuccess(result: String) {
                    // This result is what afterTextChanged later passes to verifySms.
                    phone = result
                }

                override fun showResendMessage(msg: String) {
                    mReSendMsg.text = msg
                    mReSendLayout.visibility = View.VISIBLE
                }
            })
        }
    }


    private fun verifySms(phone: String, code: String) {
        val activity = activity
        if (activity != null) {
            SmsCodeSender.verifySmsCode(activity, phone, code, WithdrawSmsCallback(this))
        }
    }

    override fun dismissAllowingStateLoss() {
        if (activity != null) {
            // The keyboard is hidden before dismissing, but only while an activity is attached.
            InputManagerUtils.showHideKeyBoard(activity, mEditNum, false)
        }
        super.dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        /**
         * Shows the dialog at once. init reads "phone" back only to display it.
         */
        private fun newInstance(manager: FragmentManager, phone: String): InputPhoneNumBottomDialog {
            val dialogFragment = InputPhoneNumBottomDialog()
            val bundle = Bundle()
            bundle.putString("phone", phone)
            dialogFragment.arguments = bundle
            dialogFragment.show(manager, "InputPhoneNumDialogFragment")
            return dialogFragment
        }
    }
}
