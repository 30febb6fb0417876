package com.galsatia.hf.utils

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal

/**
 * Wraps the system [FingerprintManager]: whether a sensor exists and fingerprints are enrolled,
 * and the signal of the authentication in progress, which cancels it.
 *
 * [FingerprintAuthCallback] turns the system callbacks into [FingerprintStateListener] calls:
 * a recognised finger is reported as [FingerprintStateListener.onAuthenticationFailed] (the
 * dialog's path that closes it and tells its caller), a finger that is not recognised as
 * [FingerprintStateListener.onVerificationFailure], too many attempts as
 * [FingerprintStateListener.onVerificationError], and any other error as
 * [FingerprintStateListener.onAuthenticationError].
 */
@TargetApi(Build.VERSION_CODES.M)
class FingerprintHelper(context: Context) {

    val manager: FingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

    /**
     * The signal handed to the authentication in progress; cancelling it stops that
     * authentication.
     */
    var cancellationSignal: CancellationSignal? = null

    var stateListener: FingerprintStateListener? = null

    /**
     * Any Throwable from the manager counts as "no sensor".
     */
    fun isHardwareDetected(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        return try {
            manager.isHardwareDetected
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Any Throwable from the manager counts as "nothing enrolled".
     */
    fun hasEnrolledFingerprints(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        return try {
            manager.hasEnrolledFingerprints()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * True when a sensor exists and at least one fingerprint is enrolled.
     */
    fun isFingerprintAvailable(): Boolean {
        return isHardwareDetected() && hasEnrolledFingerprints()
    }

    interface FingerprintStateListener {
        /** A finger was read but not recognised; the sensor keeps listening. */
        fun onVerificationFailure()

        /** Too many attempts: the sensor is locked and the authentication has ended. */
        fun onVerificationError()

        /** A recognised finger. */
        fun onAuthenticationFailed()

        /** Any other error that ended the authentication. */
        fun onAuthenticationError()
    }

    /**
     * Passed to [FingerprintManager.authenticate]; forwards each result to the helper's current
     * [stateListener], read when the result arrives.
     */
    class FingerprintAuthCallback(private val helper: FingerprintHelper) : FingerprintManager.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
            helper.cancellationSignal = null
            helper.stateListener?.onAuthenticationFailed()
        }

        override fun onAuthenticationFailed() {
            helper.stateListener?.onVerificationFailure()
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
            // A cancel through the helper's own signal ends the authentication on purpose.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                return
            }
            helper.cancellationSignal = null
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                helper.stateListener?.onVerificationError()
            } else {
                helper.stateListener?.onAuthenticationError()
            }
        }
    }
}
