/*
 * Mutable record of a name, a nullable Profit pair and a list of Rate entries.
 */
package com.galsatia.hf.model

class OnlineDeviceModel {
    var onlineDevciceName = ""
    var onlineDevciceProfit: Profit? = null
    var onlineDevciceRateList: MutableList<Rate> = ArrayList()
    data class Profit(var btc: String, var cny: String)
}
