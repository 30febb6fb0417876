/*
 * Mutable record of five text fields and one flag, empty or false by default.
 */
package com.galsatia.hf.model

class ApprenticeRedPacketModel {
    var title = ""
    var phone = ""
    var time = ""
    var btc = ""
    var typeStr = ""
    var isActive = false
}
