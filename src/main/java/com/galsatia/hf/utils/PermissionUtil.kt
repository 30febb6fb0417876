package com.galsatia.hf.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Runtime permissions, such as the storage permission needed to save and share pictures.
 */
object PermissionUtil {

    const val REQUEST_CODE = 0x100

    fun hasPermission(context: Context?, permission: String): Boolean {
        if (context == null) {
            return false
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks the user for those of [permissions] not yet granted; the answer goes to the activity's
     * onRequestPermissionsResult with [REQUEST_CODE].
     */
    fun requestPermissions(activity: Activity?, permissions: Array<String>) {
        if (activity == null) {
            return
        }
        val missing = permissions.filter { !hasPermission(activity, it) }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }
}
