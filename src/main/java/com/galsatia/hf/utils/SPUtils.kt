/*
 * Saves and reads typed values in the private SharedPreferences file "hash", under the keys
 * declared here. set chooses the put method by the runtime type of value, and get chooses the
 * getter by the type of default, so a read must pass a default of the type that was stored.
 * clearUserInfo blanks the login fields with empty strings.
 */
package com.galsatia.hf.utils

import android.content.Context

object SPUtils {

    val UID = "UID"
    val TOKEN = "TOKEN"
    val NAME = "NAME"
    val PHONE = "PHONE"
    val ALIPAY_TIPS_MSG = "alipay_tip_msg"
    val WXPAY_TIPS_MSG = "wxpay_tip_msg"
    val HOME_EMPTY_URL = "home_empty_url"
    val MINER_TUTORIAL = "miner_tutorial"
    val OFEN_QUESTION = "ofen_question"
    val QQ_NUMBER = "qq_number"
    val QQ_KEY = "qq_key"

    val USER_BACK = "userback"
    val ACTIVITY_RED_PACKET_TITLE = "active_stu_tip_title"
    val ACTIVITY_RED_PACKET_DESC = "active_stu_tip_descript"
    //微信公众号
    val WX_PUBLIC_NAME = "wx_public_name"
    //渠道名称KEY
    val CHANNEL = "CHANNEL"
    //指纹解锁 / 指纹提现 开关 (Boolean)
    val FINGERPRINT_UNLOCK = "fingerprint_unlock"
    val FINGERPRINT_WITHDRAW = "fingerprint_withdraw"
    //微信登录用户的昵称
    val NICK = "NICK"

    @Synchronized
    operator fun set(c: Context, key: String, value: Any) {
        val sp = c.getSharedPreferences("hash", Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Types other than these four match no branch, so nothing is stored for them.
        when (value) {
            is String -> {
                editor.putString(key, value)
            }
            is Int -> {
                editor.putInt(key, value)
            }
            is Boolean -> {
                editor.putBoolean(key, value)
            }
            is Long -> {
                editor.putLong(key, value)
            }

        }
        editor.apply()
    }

    operator fun get(c: Context, key: String, default: Any): Any {
        val sp = c.getSharedPreferences("hash", Context.MODE_PRIVATE)
        // For example, get(c, TOKEN, "") gives the saved token, or "" when none is saved; a
        // default of another type, such as a Double, comes back unchanged.
        return when (default) {
            is String -> {
                sp.getString(key, default)
            }
            is Int -> {
                sp.getInt(key, default)
            }
            is Boolean -> {
                sp.getBoolean(key, default)
            }
            is Long -> {
                sp.getLong(key, default)
            }
            else -> {
                default
            }
        }
    }

    fun clearUserInfo(c: Context) {
        set(c, UID, "")
        set(c, TOKEN, "")
        set(c, NAME, "")
        set(c, PHONE, "")
    }
}
