package com.galsatia.hf.data.sms

import android.content.Context
import android.text.TextUtils

import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.JsonStatusUtils

import org.json.JSONObject

/**
 * The SMS check before a withdrawal: sends a code to the signed-in user's phone
 * (HttpApi.sendWithDrawSms) and validates the code the user typed (HttpApi.validateWithDrawSms).
 */
object SmsCodeSender {

    interface SmsCallback {
        /**
         * For [sendSmsCode], the SMS token that [verifySmsCode] needs; for [verifySmsCode], the
         * token the server gives for the checked code.
         */
        fun onSuccess(result: String)

        /**
         * A message to show beside the resend button.
         */
        fun showResendMessage(msg: String)
    }

    fun sendSmsCode(context: Context, callback: SmsCallback) {
        val uid = AccountManager.instance.uid
        val errorMsg = context.getString(R.string.get_sms_code_error)
        if (TextUtils.isEmpty(uid)) {
            callback.showResendMessage(errorMsg)
            return
        }
        HttpApi.sendWithDrawSms(uid, object : JsonCallback() {
            override fun onSuccess(obj: JSONObject?) {
                val statusJson = obj?.optJSONObject("status")
                if (obj == null || statusJson == null) {
                    callback.showResendMessage(errorMsg)
                    return
                }
                val status = JsonStatusUtils.parserStatus(statusJson)
                if (status.code != 0) {
                    callback.showResendMessage(if (TextUtils.isEmpty(status.msg)) errorMsg else status.msg)
                    return
                }
                val token = obj.optJSONObject("data")?.optString("token")
                if (TextUtils.isEmpty(token)) {
                    callback.showResendMessage(errorMsg)
                } else {
                    callback.onSuccess(token!!)
                }
            }

            override fun onFailure(code: Int) {
                callback.showResendMessage(errorMsg)
            }
        })
    }

    /**
     * @param token the SMS token [sendSmsCode] gave
     */
    fun verifySmsCode(context: Context, token: String, code: String, callback: SmsCallback) {
        val uid = AccountManager.instance.uid
        if (TextUtils.isEmpty(uid)) {
            return
        }
        HttpApi.validateWithDrawSms(uid, token, code, object : JsonCallback() {
            override fun onSuccess(obj: JSONObject?) {
                if (obj == null) return
                val statusJson = obj.optJSONObject("status") ?: return
                val status = JsonStatusUtils.parserStatus(statusJson)
                if (status.code == 0) {
                    callback.onSuccess(obj.optJSONObject("data")?.optString("token") ?: "")
                } else {
                    // A wrong or expired code: the server's message shows beside the resend button.
                    callback.showResendMessage(status.msg)
                }
            }

            // No answer: nothing changes, and typing the code again sends it again.
        })
    }
}
