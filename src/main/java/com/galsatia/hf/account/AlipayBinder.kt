package com.galsatia.hf.account

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.alipay.sdk.app.AuthTask
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.model.AliAuthResult

/**
 * Binds the user's Alipay account as payout account: asks the server for a signed authorisation
 * request (mobile/alipay/getAuthInfo, `data.sign`), lets Alipay authorise it, and sends the
 * auth code to mobile/alipay/binding. The listener hears the account's nick name, or a failure.
 */
class AlipayBinder : BindingHolder() {

    /**
     * Starts the binding and returns this binder, so the caller can set the listener; the
     * result arrives later on the main thread.
     */
    fun bind(activity: Activity): AlipayBinder {
        val uid = AccountManager.instance.uid
        val mainHandler = Handler(Looper.getMainLooper())
        // getAuthInfo and authV2 both block (network, Alipay's screen), so they run off the main
        // thread.
        Thread {
            val authCode = authorize(activity, uid)
            mainHandler.post {
                if (authCode == null) {
                    notifyFailed()
                } else {
                    upload(uid, authCode)
                }
            }
        }.start()
        return this
    }

    /**
     * The auth code of a successful authorisation, or null.
     */
    private fun authorize(activity: Activity, uid: String): String? {
        if (TextUtils.isEmpty(uid)) {
            return null
        }
        val sign = HttpApi.getAuthInfo(uid)?.optJSONObject("data")?.optString("sign")
        if (TextUtils.isEmpty(sign)) {
            return null
        }
        val raw = AuthTask(activity).authV2(sign, true)
        if (raw == null || raw.isEmpty()) {
            return null
        }
        val result = AliAuthResult(raw, true)
        // resultStatus "9000" with result_code "200" means the authorisation succeeded.
        if (TextUtils.equals(result.getResultStatus(), "9000") && TextUtils.equals(result.getResultCode(), "200")
                && !TextUtils.isEmpty(result.authCode)) {
            return result.authCode
        }
        return null
    }

    private fun upload(uid: String, authCode: String) {
        // This binding is not preceded by an SMS check, so no SMS token goes with it.
        HttpApi.uploadBindAliPay(uid, authCode, "", bindingCallback)
    }
}
