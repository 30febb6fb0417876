/*
 * Handles the SMS request reply. On status code 0 it stores data.token as the activity's smsToken;
 * otherwise it shows a non-empty server message on the hint line. Failures and array replies leave
 * both the token and the hint unchanged.
 */
package com.galsatia.hf.activity

import android.text.TextUtils
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.JsonStatusUtils
import org.json.JSONArray
import org.json.JSONObject

class SendSmsCallback(private val activity: BindPhoneNumActivity) : JsonCallback() {
    override fun onSuccess(json: JSONObject?) {
        json?.let {
            val statusJsonObj = it.optJSONObject("status")
            val result = JsonStatusUtils.parserStatus(statusJsonObj)
            if (result.code == 0) {
                json.optJSONObject("data")?.let {
                    // Overwrites any earlier token, so binding uses the token of the latest code
                    // sent.
                    activity.smsToken = it.optString("token")
                }
            } else {
                val hint = result.msg
                if (!TextUtils.isEmpty(hint)) {
                    BindPhoneNumActivity.showErrorHint(activity, hint)
                }
            }
        }
    }

    override fun onSuccess(array: JSONArray?) {
    }

    override fun onFailure(code: Int) {
    }

}
