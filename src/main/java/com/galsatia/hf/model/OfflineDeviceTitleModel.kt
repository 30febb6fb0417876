/*
 * Holds a single mutable integer count that starts at zero.
 */
package com.galsatia.hf.model

class OfflineDeviceTitleModel {
    var offlineDeviceCount = 0
}
