package com.galsatia.hf.utils

import java.util.regex.Pattern

object StringUtils {
    /**
     * 隐藏字符串中的数字
     */
    fun hideString(str: String): String {
        val tempStr = StringBuffer(str)
        // Matches digit runs with an optional leading minus, so the minus gets masked too.
        val p = Pattern.compile("-?[0-9]\\d*")
        val m = p.matcher(str)
        var i = 0

        while (m.find()) {
            println("Match number " + ++i)
            println("start(): " + m.start())
            println("end(): " + m.end())

            val sb = StringBuffer()

            for (j in 0 until (m.end() - m.start())) {
                sb.append("*")
            }
            // Each replacement has the same length, so later match offsets stay valid. Example:
            // "a-12b3" becomes "a***b*".
            tempStr.replace(m.start(), m.end(), sb.toString())
        }

        return tempStr.toString()
    }

    /**
     * 手机号码 中间4位用 XXXX隐藏
     */
    fun hidePhoneXXXX(s: String): String {
        // Example: "13812345678" becomes "138XXXX5678".
        return "(\\d{3})\\d{4}(\\d{4})".toRegex().replace(s, "$1XXXX$2")
    }

    /**
     * A name with all but its first and last character hidden: "张三丰" becomes "张*丰", "张三"
     * becomes "张*".
     */
    fun maskName(s: String): String {
        return when {
            s.length <= 1 -> s
            s.length == 2 -> s.substring(0, 1) + "*"
            else -> s.substring(0, 1) + "*".repeat(s.length - 2) + s.substring(s.length - 1)
        }
    }

    /**
     * An account number or wallet address with its middle hidden: the first and last four
     * characters stay, e.g. "1BoatSLRHtKNngkdXEeobR76b53LETtpyT" becomes "1Boa****tpyT". Shorter
     * accounts keep their first and last character.
     */
    fun maskAccount(s: String): String {
        return when {
            s.length > 8 -> s.substring(0, 4) + "****" + s.substring(s.length - 4)
            s.length > 2 -> s.substring(0, 1) + "*".repeat(s.length - 2) + s.substring(s.length - 1)
            else -> s
        }
    }
}
