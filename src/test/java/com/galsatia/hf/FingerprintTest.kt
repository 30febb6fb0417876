package com.galsatia.hf

import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galsatia.hf.activity.AccountSafeActivity
import com.galsatia.hf.activity.LockActivity
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment
import com.galsatia.hf.utils.FingerprintHelper
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.widget.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.time.Duration

/** Issue 3: the lock screen and the fingerprint switches; Robolectric's fingerprint shadow plays the sensor. */
class FingerprintTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun sensor(hardware: Boolean, fingers: Int): ShadowFingerprintManager {
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(hardware)
        sensor.setDefaultFingerprints(fingers)
        return sensor
    }

    private fun dialog(a: android.support.v4.app.FragmentActivity): FingerprintCenterDialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.findFragmentByTag("FingerprintDialog") as FingerprintCenterDialogFragment?
    }

    private fun dialogText(d: FingerprintCenterDialogFragment, id: Int) = d.view!!.findViewById<TextView>(id).text.toString()

    private fun startLock(): LockActivity {
        SPUtils[app, SPUtils.UID] = "10001"
        SPUtils[app, SPUtils.TOKEN] = "tok-10001"
        SPUtils[app, SPUtils.PHONE] = "13800000001"
        return Robolectric.buildActivity(LockActivity::class.java).setup().get()
    }

    @Test
    fun lockScreenOpensMainOnRecognisedFinger() {
        val sensor = sensor(true, 1)
        val lock = startLock()
        assertEquals("138XXXX0001", lock.findViewById<TextView>(R.id.account_phone).text.toString())
        val d = dialog(lock)!!
        assertEquals(lock.getString(R.string.pls_verification_fingerprint), dialogText(d, R.id.fingerprint_msg))
        // a finger not recognised: the hint says so and the dialog keeps listening
        sensor.authenticationFails()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lock.getString(R.string.fingerprint_verification_failure), dialogText(d, R.id.fingerprint_hint))
        assertNull(shadowOf(lock).nextStartedActivity)
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
        assertTrue(lock.isFinishing)
        assertEquals("10001", SPUtils[app, SPUtils.UID, ""])
    }

    @Test
    fun lockScreenFallsBackToPhoneLogin() {
        // no sensor: the dialog offers the phone login at once
        sensor(false, 0)
        val lock = startLock()
        val d = dialog(lock)!!
        assertEquals(View.VISIBLE, d.view!!.findViewById<View>(R.id.two_button).visibility)
        assertEquals(lock.getString(R.string.login_for_phone), dialogText(d, R.id.yes_button))
        d.view!!.findViewById<View>(R.id.yes_button).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        assertEquals("", SPUtils[app, SPUtils.PHONE, ""])
        assertTrue(lock.isFinishing)
        // a sensor locked after too many tries: the same choice appears; the screen's own button logs in too
        sensor(true, 1)
        val locked = startLock()
        val d2 = dialog(locked)!!
        FingerprintHelper.FingerprintAuthCallback(d2.fingerprintManager)
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked")
        assertEquals(locked.getString(R.string.verification_error), dialogText(d2, R.id.fingerprint_hint))
        assertEquals(locked.getString(R.string.login_for_phone), dialogText(d2, R.id.yes_button))
        d2.view!!.findViewById<View>(R.id.cancel_button).performClick()
        assertFalse(locked.isFinishing)
        locked.findViewById<View>(R.id.login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        assertEquals("", SPUtils[app, SPUtils.TOKEN, ""])
    }

    @Test
    fun switchSavesStateOnRecognisedFingerAndFlipsBackOnCancel() {
        val sensor = sensor(true, 1)
        val safe = Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get()
        val unlock = safe.findViewById<SwitchButton>(R.id.fingerprint_unlock)
        val withdraw = safe.findViewById<SwitchButton>(R.id.fingerprint_withdraw)
        assertTrue(unlock.isEnabled && withdraw.isEnabled)
        assertFalse(unlock.isChecked)
        unlock.performClick()
        assertEquals(safe.getString(R.string.pls_open_fingerprint_unlock), dialogText(dialog(safe)!!, R.id.fingerprint_msg))
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog(safe))
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
        assertEquals("1", SPUtils[app, StatisticsUtils.fingerprintUnlockKey, ""])
        assertTrue(unlock.isChecked)
        // turning it off, then cancelling: the switch goes back on and the state stays
        unlock.performClick()
        val off = dialog(safe)!!
        assertEquals(safe.getString(R.string.pls_close_fingerprint_unlock), dialogText(off, R.id.fingerprint_msg))
        off.view!!.findViewById<View>(R.id.know_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(unlock.isChecked)
        assertNull(dialog(safe))
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
        // the withdraw switch keeps its own state
        withdraw.performClick()
        dialog(safe)!!
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW, false])
        assertEquals("1", SPUtils[app, StatisticsUtils.fingerprintWithdrawKey, ""])
        withdraw.performClick()
        dialog(safe)!!
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW, false])
        assertEquals("0", SPUtils[app, StatisticsUtils.fingerprintWithdrawKey, ""])
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
    }

    @Test
    fun switchesDisabledWithoutSensorOrFinger() {
        for ((hardware, hint) in listOf(false to R.string.local_un_support_fingerprint_unlock, true to R.string.local_stop_fingerprint_function)) {
            sensor(hardware, 0)
            val safe = Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get()
            assertFalse(safe.findViewById<View>(R.id.fingerprint_unlock).isEnabled)
            assertFalse(safe.findViewById<View>(R.id.fingerprint_withdraw).isEnabled)
            assertEquals(safe.getString(hint), safe.findViewById<TextView>(R.id.fingerprint_unlock_hint).text.toString())
        }
    }
}
