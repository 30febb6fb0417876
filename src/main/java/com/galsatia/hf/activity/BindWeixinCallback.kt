package com.galsatia.hf.activity

import android.text.TextUtils
import com.galsatia.hf.account.UserManager
import com.galsatia.hf.network.JsonCallback
import com.galsatia.hf.util.ActivityHelper
import com.galsatia.hf.util.PrefsHelper
import com.galsatia.hf.util.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class BindWeixinCallback(private val activity: BindPhoneNumActivity) : JsonCallback() {
    override fun onSuccess(json: JSONObject?) {
        "LoginActivity:onSuccess:\n$json"

        json?.let {
            val statusJsonObj = it.optJSONObject("status")
            val result = ResponseParser.parse(statusJsonObj)
            if (result.code == 0) {
                // Navigation happens before "data" is read, so it still occurs when "data" is
                // missing. Saving and finish happen only when "data" is present.
                ActivityHelper.navigate(activity, ActivityHelper.mainIntent())

                json.optJSONObject("data")?.let {
                    val uid = it.optString("uid")
                    val token = it.optString("token")
                    val name = it.optString("name")

                    UserManager.AccountStateHolder.get().userName = name

                    PrefsHelper.apply {
                        save(activity, uidKey(), uid)
                        save(activity, tokenKey(), token)
                        save(activity, nameKey(), name)
                        // The nick key gets the same value as the name.
                        save(activity, nickKey(), name)
                    }

                    // Returns the launching intent unchanged as the result data.
                    activity.setResult(74110, activity.intent)
                    activity.finish()
                }
            } else {
                val hint = result.message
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
