/*
 * Turns a response's status object into a code and message pair.
 */
package com.galsatia.hf.utils

import org.json.JSONObject

object JsonStatusUtils {

    //解析出 status 数据 对象
    fun parserStatus(statusJsonObj: JSONObject): Status {
        val msg = statusJsonObj.optString("msg")
        // A missing code gives -1, and a missing msg gives an empty string.
        val code = statusJsonObj.optInt("code",-1)
        return Status(code, msg)
    }

    data class Status(var code: Int, var msg: String)
}
