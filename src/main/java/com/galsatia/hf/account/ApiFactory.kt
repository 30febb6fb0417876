package com.galsatia.hf.account

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galsatia.hf.MyApp
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.wxapi.WxApiHelper
import com.tencent.mm.opensdk.modelbase.BaseResp

import okhttp3.FormBody

import java.util.UUID

/**
 * Binds the user's WeChat account as payout account. [create] sends the WeChat sign-in request,
 * which leaves the app for WeChat; when the screen is back, its onResume calls [bind], which
 * takes WeChat's answer and sends its code to the app's WeChat binding, mobile/weiXinBinding, as
 * BindPhoneNumActivity does (the code goes as "unionid"), here for the signed-in uid instead of a
 * phone checked by SMS. The listener hears the WeChat nick name, or a failure.
 */
class ApiFactory : BindingHolder() {

    private val state = UUID.randomUUID().toString()
    private var pending = false

    fun create(): ApiFactory {
        pending = WxApiHelper.sendAuth(MyApp.getInstance(), state)
        if (!pending) {
            // Posted, so the caller has set the listener by the time it runs.
            Handler(Looper.getMainLooper()).post { notifyFailed() }
        }
        return this
    }

    /**
     * Does nothing until WeChat has answered the request of [create].
     */
    fun bind(activity: Activity) {
        if (!pending || activity.isFinishing) {
            return
        }
        val resp = WxApiHelper.takeAuthResponse(state) ?: return
        pending = false
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(resp.code)) {
            upload(resp.code)
        } else {
            notifyFailed()
        }
    }

    private fun upload(code: String) {
        val url = HttpApi.API_URL + "mobile/weiXinBinding"
        val params = HttpApi.getParams()
        params.put("uid", AccountManager.instance.uid)
        val body = FormBody.Builder()
                .add("unionid", code)
                .build()
        HttpClient.instance.post(url, params, body, bindingCallback)
    }
}
