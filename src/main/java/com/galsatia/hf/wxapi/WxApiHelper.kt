package com.galsatia.hf.wxapi

import android.content.Context
import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The app's use of the WeChat Open SDK: whether WeChat is installed, the sign-in (auth) request,
 * and the answer WeChat sends back to the app's wxapi entry.
 */
object WxApiHelper {

    /**
     * The app id registered with WeChat Open Platform, from the system property "hf.wx.appid";
     * the default is a placeholder, to be replaced by the registered id.
     */
    private val APP_ID: String = System.getProperty("hf.wx.appid", "wx0000000000000000")

    private var api: IWXAPI? = null

    /**
     * The last auth answer WeChat delivered, until the request it belongs to takes it.
     */
    private var authResponse: SendAuth.Resp? = null

    private val eventHandler = object : IWXAPIEventHandler {
        override fun onReq(req: BaseReq?) {
        }

        override fun onResp(resp: BaseResp?) {
            if (resp is SendAuth.Resp) {
                authResponse = resp
            }
        }
    }

    @Synchronized
    private fun api(context: Context): IWXAPI {
        var wxApi = api
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
            wxApi.registerApp(APP_ID)
            api = wxApi
        }
        return wxApi!!
    }

    @JvmStatic
    fun isInstalled(context: Context): Boolean {
        return api(context).isWXAppInstalled
    }

    /**
     * Asks WeChat to sign the user in for this app; [state] comes back with the answer. False
     * when WeChat is not installed or did not take the request.
     */
    fun sendAuth(context: Context, state: String): Boolean {
        if (!isInstalled(context)) {
            return false
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state
        return api(context).sendReq(req)
    }

    /**
     * For the app's wxapi entry activity: hands the intent WeChat started it with to the SDK,
     * which keeps an auth answer for [takeAuthResponse].
     */
    @JvmStatic
    fun handleIntent(context: Context, intent: Intent): Boolean {
        return api(context).handleIntent(intent, eventHandler)
    }

    /**
     * The answer to the auth request sent with [state], once WeChat has delivered it; it is
     * handed out once.
     */
    fun takeAuthResponse(state: String): SendAuth.Resp? {
        val resp = authResponse
        if (resp != null && resp.state == state) {
            authResponse = null
            return resp
        }
        return null
    }
}
