/*
 * Mutable pair of text fields, both empty strings by default.
 */
package com.galsatia.hf.model

class OfflineDeviceModel {
    var offlineDeviceName = ""
    var offlineDeviceWordId = ""
}
