package com.galsatia.hf.utils

import android.app.Activity
import android.content.Context
import com.tendcloud.tenddata.TCAgent

object StatisticsUtils {

    // Fingerprint switch states, saved through SPUtils.set as "1"/"0"; kept apart from the
    // Boolean keys SPUtils.FINGERPRINT_UNLOCK / FINGERPRINT_WITHDRAW.
    val fingerprintUnlockKey = "fingerprint_unlock_state"
    val fingerprintWithdrawKey = "fingerprint_withdraw_state"

    // Withdraw screen events; the fingerprint event carries "1" (fingerprint check) or "2" (SMS check)
    val withdrawEvent = "withdraw"
    val allWithdrawEvent = "withdraw_all"
    val fingerprintEvent = "withdraw_fingerprint"
    val withdrawErrorEvent = "withdraw_error"

    // Account binding screen events; they carry "0" (unbind offered) or "1" (bind started)
    val wechatEventId = "account_bind_wechat"
    val alipayEventId = "account_bind_alipay"
    val walletEventId = "account_bind_wallet"

    // Force calculator events; the result event carries "1" (CPU/GPU calculation) or "2" (coin calculation)
    val startCalculatorEvent = "calculator_start"
    val selectHardwareEvent = "calculator_select_hardware"
    val resultEvent = "calculator_result"
    val shareEvent = "calculator_share"
    val recalculateEvent = "calculator_recalculate"

    fun onPageStart(a: Activity) {
        // Pages are keyed by fully qualified class name. onPageEnd must receive the same activity
        // to close the page.
        TCAgent.onPageStart(a, a.javaClass.name)
    }

    fun onPageEnd(a: Activity) {
        TCAgent.onPageEnd(a, a.javaClass.name)
    }

    fun onEvent(c: Context, v: String) {
        TCAgent.onEvent(c, v)
    }


    fun onEvent(c: Context, k: String, v: String) {
        TCAgent.onEvent(c, k, v);
    }

}
