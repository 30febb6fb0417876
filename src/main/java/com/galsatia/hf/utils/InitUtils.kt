/*
 * Fetches remote settings and caches selected string fields in preferences through SPUtils, and
 * other code reads them back with getValueForKey. Until init has run and its request has
 * succeeded, those reads return the empty default. A single instance is created lazily through a
 * holder object, and the private constructor keeps other code from making another.
 */
package com.galsatia.hf.utils

import com.galsatia.hf.MyApp
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import org.json.JSONArray
import org.json.JSONObject

class InitUtils private constructor() {

    private object Holder {
        val mInstance = InitUtils()
    }

    companion object {
        /**
         * lazy uses synchronized initialization by default, so concurrent first accesses still get
         * the one holder instance.
         */
        val instance: InitUtils by lazy { Holder.mInstance }
    }

    fun init() {
        HttpApi.settingInit(object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                if (jsonObject != null) {
                    // optJSONObject gives null when data is missing or is not an object, and in
                    // that case nothing is saved and earlier cached values stay.
                    jsonObject.optJSONObject("data").run {
                        if (this != null) {
                            parserAndSave(this, SPUtils.ALIPAY_TIPS_MSG)
                            parserAndSave(this, SPUtils.WXPAY_TIPS_MSG)
                            parserAndSave(this, SPUtils.HOME_EMPTY_URL)
                            parserAndSave(this, SPUtils.MINER_TUTORIAL)
                            parserAndSave(this, SPUtils.OFEN_QUESTION)
                            parserAndSave(this, SPUtils.QQ_NUMBER)
                            parserAndSave(this, SPUtils.QQ_KEY)
                            parserAndSave(this, SPUtils.WX_PUBLIC_NAME)
                            parserAndSave(this, SPUtils.USER_BACK)
                            parserAndSave(this, SPUtils.ACTIVITY_RED_PACKET_TITLE)
                            // The red packet description arrives as an array, so it is joined into
                            // one string before saving; a missing array saves an empty string over
                            // any old value.
                            SPUtils.set(MyApp.getInstance(), SPUtils.ACTIVITY_RED_PACKET_DESC, parserArrayToString(this, SPUtils.ACTIVITY_RED_PACKET_DESC))
                        }
                    }
                }
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
            }
        })
    }

    private fun parserAndSave(json: JSONObject, key: String) {
        // optString gives an empty string for a missing key, so a field absent from the response
        // overwrites its cached value with empty text.
        SPUtils.set(MyApp.getInstance(), key, json.optString(key))
    }

    fun getValueForKey(key: String): String {
        // The cast expects the stored value to be a String, which matches what parserAndSave
        // writes for these keys.
        return SPUtils.get(MyApp.getInstance(), key, "") as String
    }

    //将json 里面的数组数据解析成 自定字符串
    fun parserArrayToString(json: JSONObject, arrayKey: String): String {
        val array = json.optJSONArray(arrayKey)
        val sb = StringBuffer()
        if (array != null && array.length() > 0) {
            val len = array.length()
            // Example: ["a","b","c"] becomes a, b and c on three lines, with a newline between
            // items but none after the last.
            for (i in 0..len - 1) {
                val content = array.optString(i)
                sb.append(content)
                if (i < len - 1) {
                    sb.append("\n")
                }
            }
        }
        return sb.toString()
    }
}
