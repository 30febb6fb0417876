package com.galsatia.hf.model

import android.text.TextUtils

/**
 * The answer of an Alipay authorisation (`AuthTask.authV2`): the map holds "resultStatus" and
 * "result"; "result" is a `key=value&key=value` string that carries "result_code" and
 * "auth_code". Authorisation succeeded when resultStatus is "9000" and result_code is "200".
 *
 * @param removeBrackets strips the quotes and braces some answers put around each value
 */
class AliAuthResult(rawResult: Map<String, String?>, removeBrackets: Boolean) {
    private val resultStatus: String? = rawResult["resultStatus"]
    private val resultCode: String?
    val authCode: String

    init {
        val result = rawResult["result"]
        val fields = HashMap<String, String>()
        if (!TextUtils.isEmpty(result)) {
            for (pair in result!!.split("&")) {
                val index = pair.indexOf('=')
                if (index > 0) {
                    var value = pair.substring(index + 1)
                    if (removeBrackets) {
                        value = value.trim('"', '{', '}')
                    }
                    fields[pair.substring(0, index)] = value
                }
            }
        }
        resultCode = fields["result_code"]
        authCode = fields["auth_code"] ?: ""
    }

    fun getResultStatus(): String? = resultStatus

    fun getResultCode(): String? = resultCode
}
