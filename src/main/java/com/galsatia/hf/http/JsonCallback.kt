package com.galsatia.hf.http

import org.json.JSONArray
import org.json.JSONObject

/**
 * A [JsonHttpResponseHandler] with one-argument hooks: the parsed object or array, or the status
 * code of a failed request (0 when no response came).
 */
open class JsonCallback : JsonHttpResponseHandler() {

    open fun onSuccess(obj: JSONObject?) {}

    open fun onSuccess(array: JSONArray?) {}

    open fun onFailure(code: Int) {}

    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
        onSuccess(response)
    }

    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
        onSuccess(response)
    }

    override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
        onFailure(statusCode)
    }
}
