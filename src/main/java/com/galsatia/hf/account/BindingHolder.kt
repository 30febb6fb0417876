package com.galsatia.hf.account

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

    interface BindingListener {
        /**
         * The account is bound; [account] is the name or address to show for it.
         */
        fun onBound(account: String)

        fun onFailed()
    }
}
