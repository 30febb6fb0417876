/*
 * Handles the bind reply. A status code of 0 opens MainActivity and, when a data object is
 * present, saves the returned account values and finishes the bind screen with a result. Any other
 * code shows a non-empty server message on the hint line. Network failures and array replies are
 * ignored.
 */
package com.galsatia.hf.activity

import android.content.Intent
import android.text.TextUtils
import com.galsatia.hf.MainActivity
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.JsonStatusUtils
import org.json.JSONArray
import org.json.JSONObject

class BindWeixinCallback(private val activity: BindPhoneNumActivity) : JsonCallback() {
    override fun onSuccess(json: JSONObject?) {
        json?.let {
            val statusJsonObj = it.optJSONObject("status")
            val result = JsonStatusUtils.parserStatus(statusJsonObj)
            if (result.code == 0) {
                activity.startActivity(Intent(activity, MainActivity::class.java))

                json.optJSONObject("data")?.let {
                    val uid = it.optString("uid")
                    val token = it.optString("token")
                    val name = it.optString("name")

                    // The returned name is saved as the phone, the name and the nick alike.
                    AccountManager.instance.phone = name

                    SPUtils.apply {
                        set(activity, UID, uid)
                        set(activity, TOKEN, token)
                        set(activity, NAME, name)
                        set(activity, PHONE, name)
                        set(activity, NICK, name)
                    }

                    // The caller gets result code 74110 with the launching intent. Without data,
                    // MainActivity still opens but this screen stays open.
                    activity.setResult(74110, activity.intent)
                    activity.finish()
                }
            } else {
                val hint = result.msg
                if (!TextUtils.isEmpty(hint)) {
                    BindPhoneNumActivity.showErrorHint(activity, hint)
                }
            }
        }
    }

    override fun onFailure(code: Int) {
    }

    override fun onSuccess(array: JSONArray?) {
    }

}
