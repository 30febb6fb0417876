/*
 * Checks a uid stored through SPUtils against the server and announces the outcome by posting an
 * ImplicitLoginModel on the Otto bus. An empty uid skips the request and posts at once. A request
 * failure, or a success body with a status object, posts after any clearing of stored credentials.
 * A null body, a body without status, or an array body posts nothing.
 */
package com.galsatia.hf.account

import android.content.Context
import android.text.TextUtils

import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.bus.ImplicitLoginModel
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.utils.SPUtils

import org.json.JSONArray
import org.json.JSONObject

class ImplicitLogin {

    fun implicitLogin(ctx: Context) {
        // The cast assumes the stored value is a String, and the empty default sends control to
        // the else branch.
        val uid = SPUtils.get(ctx, SPUtils.UID, "") as String
        if (!TextUtils.isEmpty(uid)) {
            HttpApi.implicitLogin(uid , object : JsonHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                    if (jsonObject != null) {
                        val statusJsonObj = jsonObject.optJSONObject("status")
                        if (statusJsonObj != null) {
                            val status = JsonStatusUtils.parserStatus(statusJsonObj)
                            // Only status code 2 clears the stored uid, name and token; code 0 and
                            // other nonzero codes keep them, and all of them still post the event.
                            if (status.code != 0) {
                                if (status.code == 2) {
                                    SPUtils.set(ctx, SPUtils.UID, "")
                                    SPUtils.set(ctx, SPUtils.NAME, "")
                                    SPUtils.set(ctx, SPUtils.TOKEN, "")
                                }
                            }
                            EventBus.getOttoBus().post(ImplicitLoginModel())
                        }

                    }
                }

                // Array responses are ignored and post no event.
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {}

                // Any failure clears the stored uid, name and token before posting, so a later
                // call finds no uid and makes no request.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
                    SPUtils.set(ctx, SPUtils.UID, "")
                    SPUtils.set(ctx, SPUtils.NAME, "")
                    SPUtils.set(ctx, SPUtils.TOKEN, "")
                    EventBus.getOttoBus().post(ImplicitLoginModel())
                }
            })
        } else {
            EventBus.getOttoBus().post(ImplicitLoginModel())
        }
    }
}
