/*
 * Binds a phone number to the account identified by the unionId passed in the launching intent.
 * Requesting an SMS code starts a 60-second button lockout, driven by posted Runnables, and sends
 * a request whose callback stores smsToken. Binding then posts the phone, code, smsToken and
 * unionId as a form. The Runnables and callbacks live in separate classes and reach the private
 * updateCountdown and showHint through companion functions. A keyboard listener shifts the content
 * up while the soft keyboard is shown.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.KeyboardWatcher
import okhttp3.FormBody
import java.util.regex.Pattern

class BindPhoneNumActivity : BaseActionBarActivity(), View.OnClickListener, KeyboardWatcher.OnKeyboardChangeListener {
    internal lateinit var mSendSmsButton: Button
    internal lateinit var mPhoneEdit: EditText
    internal lateinit var mSmsCodeEdit: EditText
    internal lateinit var mHintText: TextView
    /**
     * Filled from the "code" intent extra in onCreate and sent as the unionid form field when
     * binding.
     */
    private var unionId: String = ""
    /**
     * Seconds left in the resend lockout; it counts down past zero and is then reset to 60 for the
     * next send.
     */
    private var countdownSeconds = 60
    lateinit var mContentView: View

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (visible) {
            // Moves the content up by two thirds of 64dp in pixels, about 42.7dp, over 200 ms;
            // hiding the keyboard animates it back to 0.
            ViewCompat.animate(mContentView).translationY(-DisplayUtil.dp2px(this, 64f) / 3.0f * 2).setDuration(200).start()
        } else {
            ViewCompat.animate(mContentView).translationY(0f).setDuration(200).start()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when (v.id) {
            R.id.action_bar_left_img -> {
                showHideKeyBoard(mPhoneEdit, false)
                finish()
            }

            R.id.send_sms -> {
                val phone = mPhoneEdit.text.toString()
                // The countdown starts before the request, so the button stays locked for the full
                // period whatever the server answers.
                if (isValidPhone(phone)) {
                    startCountdown()
                    sendSmsCode(phone)
                    mSmsCodeEdit.requestFocusFromTouch()
                } else {
                    showHint(getString(R.string.phone_num_bad))
                }
            }

            R.id.bind -> {
                showHideKeyBoard(mPhoneEdit, false)

                val phone = mPhoneEdit.text.toString()
                val validPhone = isValidPhone(phone)
                val code = mSmsCodeEdit.text.toString()

                // Checks run in the order phone, code, token, so only the first problem is shown;
                // smsToken stays empty until a send has succeeded.
                if (!validPhone) {
                    showHint(getString(R.string.phone_num_bad))
                } else if (TextUtils.isEmpty(code)) {
                    showHint(getString(R.string.pls_input_sms_num))
                } else if (TextUtils.isEmpty(smsToken)) {
                    showHint(getString(R.string.pls_request_sms_num))
                } else {
                    bindWeixin(phone, code)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)

        findViewById<View>(R.id.action_bar_left_img).setOnClickListener(this)

        mPhoneEdit = findViewById(R.id.phone_edit)
        mSmsCodeEdit = findViewById(R.id.sms_edit)
        mSendSmsButton = findViewById(R.id.send_sms)

        findViewById<View>(R.id.bind).setOnClickListener(this)

        mHintText = findViewById(R.id.hint_text)
        mSendSmsButton.setOnClickListener(this)
        mContentView = findViewById(R.id.content_layout)
        // Passes this activity as the keyboard change listener for the root layout.
        KeyboardWatcher(findViewById(R.id.root_layout), this)

        // Opens the soft keyboard on the phone field 300 ms after creation rather than at once.
        mPhoneEdit.postDelayed({
            showHideKeyBoard(mPhoneEdit, true)
        }, 300)

        unionId = intent.getStringExtra("code")
    }

    override fun onStart() {
        super.onStart()
        StatisticsUtils.onPageStart(this)
    }

    private fun showHint(hint: String) {
        mHintText.text = hint
    }

    /**
     * Token that comes back with a sent SMS code; it is written by SendSmsCallback and must be
     * non-empty before bindWeixin runs. Each successful send replaces it.
     */
    var smsToken: String = ""

    private fun sendSmsCode(phone: String) {
        HttpApi.requestSms(phone, SendSmsCallback(this))
    }

    private fun bindWeixin(phone: String, code: String) {
        val smsCodeToken = smsToken
        val cb = BindWeixinCallback(this)

        val url = HttpApi.API_URL + "mobile/weiXinBinding"
        val params = HttpApi.getParams()
        val body = FormBody.Builder().apply {
            add("smsCodeToken", smsCodeToken).add("smsCode", code).add("phone", phone).add("unionid", unionId)
        }.build()

        HttpClient.instance.post(url, params, body, cb)
    }

    private fun startCountdown() {
        mSendSmsButton.apply {
            // Blocks clicks while counting; both flags are restored when the countdown ends.
            isClickable = false
            isSelected = true
        }
        // Posting runs the first tick on the button's message queue, which shows the full 60 at
        // once.
        mSendSmsButton.post(CountdownStarter(this))
    }

    // Shows the remaining seconds on the button once per second, then re-enables it
    private fun updateCountdown() {
        // This is a post-decrement, so a value of 60 shows 60 and leaves 59. After 0 has been
        // shown, the next tick reads -1 and restores the button, so 61 labels span about 60
        // seconds.
        val countdown = countdownSeconds--
        if (countdown < 0) {
            countdownSeconds = 60
            mSendSmsButton.apply {
                isClickable = true
                isSelected = false
                text = getString(R.string.send_sms)
            }
        } else {
            val text = getString(R.string.send_sms) + countdown
            mSendSmsButton.text = text
            mSendSmsButton.postDelayed(CountdownTickTask(this), 1000)
        }
    }


    companion object {
        private fun isValidPhone(number: String): Boolean {
            // Accepts exactly 11 digits that start with 1 and have a second digit from 3 to 9: a
            // number starting 13 passes and one starting 12 fails.
            val p = Pattern.compile("^1[3456789]\\d{9}$")
            val m = p.matcher(number)
            return m.matches()
        }

        /**
         * These let the separate Runnable and callback classes reach the private updateCountdown
         * and showHint.
         */
        fun tickCountdown(activity: BindPhoneNumActivity) {
            activity.updateCountdown()
        }

        fun showErrorHint(activity: BindPhoneNumActivity, hint: String) {
            activity.showHint(hint)
        }


    }

}
