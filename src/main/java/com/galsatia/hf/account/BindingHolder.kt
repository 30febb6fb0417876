package com.galsatia.hf.account

import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.JsonStatusUtils
import org.json.JSONObject

/**
 * Base of the payout account binders ([AlipayBinder], [ApiFactory]): holds the [listener] that
 * hears how a binding attempt ended.
 */
abstract class BindingHolder {
    var listener: BindingListener? = null

    protected fun notifyBound(account: String) {
        listener?.onBound(account)
    }

    protected fun notifyFailed() {
        listener?.onFailed()
    }

    /**
     * Hears the server's answer to a binding: status 0 reports `data.nick_name` as bound, anything
     * else a failure.
     */
    protected val bindingCallback = object : JsonCallback() {
        override fun onSuccess(obj: JSONObject?) {
            val status = obj?.optJSONObject("status")
            if (obj != null && status != null && JsonStatusUtils.parserStatus(status).code == 0) {
                notifyBound(obj.optJSONObject("data")?.optString("nick_name") ?: "")
            } else {
                notifyFailed()
            }
        }

        override fun onFailure(code: Int) {
            notifyFailed()
        }
    }

    interface BindingListener {
        /**
         * The account is bound; [account] is the name or address to show for it.
         */
        fun onBound(account: String)

        fun onFailed()
    }
}
