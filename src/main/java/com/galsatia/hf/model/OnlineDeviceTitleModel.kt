/*
 * Mutable record whose count is a string starting as "0", plus a Rate list.
 */
package com.galsatia.hf.model

class OnlineDeviceTitleModel {
    var onlineDeviceCount = "0"
    var onlineDeviceProfit = ""
    var onlineDeviceUnit = ""
    var onlineDeviceRateList: MutableList<Rate> = ArrayList()
}
