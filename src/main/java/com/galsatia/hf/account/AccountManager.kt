/*
 * Keeps one process-wide, mutable instance of the account fields, created lazily on first access
 * to instance.
 */
package com.galsatia.hf.account

class AccountManager {
    var uid: String = ""
    var phone: String = ""
    var aliPay: String = ""
    var bindAliPay: Boolean = false

    private object Holder {
        val INSTANCE = AccountManager()
    }

    companion object {
        val instance: AccountManager by lazy { Holder.INSTANCE }
    }
}
