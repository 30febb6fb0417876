/*
 * Builds and sends the app's backend API calls. Each function joins API_URL with an endpoint path
 * and starts from the common query parameters made by getParams. It then adds the caller's fields
 * and hands the request to the shared HttpClient singleton. Reads send their fields as query
 * parameters through HttpClient.get. Writes send theirs as a form body through HttpClient.post,
 * and the common parameters still ride in the query string. Results reach the supplied
 * JsonHttpResponseHandler, except for getAuthInfo, which blocks and returns the parsed JSON or
 * null.
 */
package com.galsatia.hf.http

import android.util.Base64

import com.galsatia.hf.MyApp
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.utils.AppUtils
import com.galsatia.hf.utils.ChannelUtil
import com.galsatia.hf.utils.RSAUtils

import java.net.URLEncoder

import okhttp3.FormBody

import org.json.JSONObject

object HttpApi {

    /**
     * The base URL comes from the JVM system property hf.api.url, with the fallback used when it
     * is unset. Every endpoint path below is appended without a leading slash, because the value
     * ends in one. HttpClient's interceptor also uses this exact prefix to decide whether a
     * request gets the token header.
     */
    val API_URL: String = System.getProperty("hf.api.url", "http://mapi.appserver.example/api/")

    /**
     * A new RequestParams is built per call, so one request's extra fields such as uid never leak
     * into another. v is the app version, dev is fixed, and c is the channel read from the
     * application context.
     */
    fun getParams(): RequestParams {
        val params = RequestParams()
        params.put("v", AppUtils.getVersion(MyApp.instance))
        params.put("dev", "android")
        params.put("c", ChannelUtil.getChannel(MyApp.instance.applicationContext))
        return params
    }

    /**
     * The body carries the login fields, while version, device and channel go in the query string,
     * because post receives getParams as query parameters.
     */
    fun login(smsToken: String, sms: String, phone: String, handler: JsonHttpResponseHandler) {
        val url = "$API_URL" + "mobile/login"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("smsCodeToken", smsToken)
                .add("smsCode", sms)
                .add("phone", phone)
                .build(), handler)
    }

    fun requestSms(phone: String, handler: JsonHttpResponseHandler) {
        val url = "$API_URL" + "mobile/smscode"
        // The phone is RSA-encrypted with RSAUtils' public key, Base64-encoded with NO_WRAP so no
        // line breaks appear, and then percent-encoded by URLEncoder so that '+', '/' and '='
        // survive. FormBody.Builder.add then applies its own form encoding to that string.
        HttpClient.instance.post(url, getParams(), FormBody.Builder().add("phone",  URLEncoder.encode(String(Base64.encode(RSAUtils.publicEncrypt(phone, RSAUtils.getPublicKey()), Base64.NO_WRAP)), "UTF-8")).build(), handler)
    }

    fun implicitLogin(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/implicitLogin"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    /**
     * 我的页面的信息收益
     */
    fun dashboard(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "dashboard"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    fun wealth(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/wealth"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    fun deleteSingleDevice(uid: String, workid: String, handler: JsonHttpResponseHandler) {
        // deleteSingleDevice and deleteAllDevice post to the same endpoint. The only difference is
        // the workid field, which is URL-encoded before it is added to the form.
        val url = "${API_URL}deleteOfflineWorker"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("uid", uid)
                .add("workid", URLEncoder.encode(workid, "UTF-8"))
                .build(), handler)
    }

    fun deleteAllDevice(uid: String, handler: JsonHttpResponseHandler) {
        val url = "${API_URL}deleteOfflineWorker"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("uid", uid)
                .build(), handler)
    }

    fun deviceList(uid: String, type: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/wealth/workList"
        params.put("uid", uid)
        params.put("type", type)
        HttpClient.instance.get(url, params, handler)
    }

    fun tradeHistory(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/tradeHistory"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    /**
     * This goes through get below, so the uid comes from AccountManager rather than from a
     * parameter.
     */
    fun settingInit(handler: JsonHttpResponseHandler) {
        val url = "$API_URL" + "mobile/setting/init"
        get(url, handler)
    }

    fun isWithDraw(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/isWithdraw"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    /**
     * This call is synchronous: HttpClient.execute blocks until the response arrives. On Android
     * it must therefore run off the main thread. It yields null for a network error, a non-success
     * status or a body that is not JSON.
     */
    fun getAuthInfo(uid: String): JSONObject? {
        val params = getParams()
        val url = "$API_URL" + "mobile/alipay/getAuthInfo"
        params.put("uid", uid)
        return HttpClient.instance.execute(url, params)
    }

    fun getRedPacket(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "getApprenticePrizeinfo"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)
    }

    fun uploadBindAliPay(uid: String, authCode: String, token: String, handler: JsonHttpResponseHandler) {
        val url = "$API_URL" + "mobile/alipay/binding"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("uid", uid)
                .add("auth_code", authCode)
                .add("token", token)
                .build(), handler)
    }

    /**
     * This is for callers that already hold a full URL. It adds the common parameters plus the
     * current account's uid from AccountManager.instance.
     */
    fun get(url: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        params.put("uid", AccountManager.instance.uid)
        HttpClient.instance.get(url, params, handler)
    }

    fun sendWithDrawSms(uid: String, handler: JsonHttpResponseHandler) {
        // It posts only the uid. The code and token are checked separately by validateWithDrawSms
        // at its own endpoint.
        val url = API_URL + "mobile/sendSmsCodeNoPhone"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("uid", uid)
                .build(), handler)

    }

    fun validateWithDrawSms(uid: String, token: String, code: String, handler: JsonHttpResponseHandler) {
        val url = API_URL + "mobile/validateSmsCode"
        HttpClient.instance.post(url, getParams(), FormBody.Builder()
                .add("uid", uid)
                .add("smsCodeToken", token)
                .add("smsCode", code)
                .build(), handler)

    }

    /**
     * The withdrawal request is a GET that carries only the common parameters and uid.
     */
    fun requestWithDraw(uid: String, handler: JsonHttpResponseHandler) {
        val params = getParams()
        val url = "$API_URL" + "mobile/withdraw"
        params.put("uid", uid)
        HttpClient.instance.get(url, params, handler)

    }
}
