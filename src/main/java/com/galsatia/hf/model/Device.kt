/*
 * Holds five text fields and a nested, initially empty list of Device entries.
 */
package com.galsatia.hf.model

class Device {
    val list = mutableListOf<Device>()
    var name = ""
    var status = ""
    var desc = ""
    var estimated_income = ""
    var workid = ""
}
