/*
 * Drives the lock screen and the account-safety switches through fingerprint outcomes, then checks
 * what each screen shows, opens and stores. Each test first calls sensor to set up the fingerprint
 * shadow and builds an activity. It finds that activity's fingerprint dialog by tag through
 * dialog, and idles the main looper after every simulated finger event, so posted callbacks and
 * fragment transactions have run before any assertion. Stored state is read back through SPUtils
 * on app, so each test checks both the screen and the preferences left behind.
 */
package com.galsatia.hf

import android.hardware.fingerprint.FingerprintManager
import android.support.v4.app.FragmentActivity
import android.view.View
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
import org.robolectric.Shadows.shadowOf

/** Issue 3: the lock screen and the fingerprint switches; Robolectric's fingerprint shadow plays the sensor. */
class FingerprintTest : AppTest() {

    /**
     * Idles first so a pending show or dismiss has committed. It returns null once the dialog is
     * dismissed, which the switch test uses to prove the dialog closed.
     */
    private fun dialog(a: FragmentActivity): FingerprintCenterDialogFragment? {
        idle()
        return a.fragment("FingerprintDialog") as FingerprintCenterDialogFragment?
    }

    /**
     * Signs in first, so there is a stored account for the lock screen to show and, after a
     * recognised finger, to keep.
     */
    private fun startLock(): LockActivity {
        signIn()
        return Robolectric.buildActivity(LockActivity::class.java).setup().get()
    }

    /**
     * The account phone is shown with its middle digits masked. A failed finger only changes the
     * hint and starts nothing. A later success opens MainActivity, finishes the lock screen and
     * leaves user id 10001 stored.
     */
    @Test
    fun lockScreenOpensMainOnRecognisedFinger() {
        val sensor = sensor(true, 1)
        val lock = startLock()
        assertEquals("138XXXX0001", lock.text(R.id.account_phone))
        val d = dialog(lock)!!
        assertEquals(lock.getString(R.string.pls_verification_fingerprint), d.text(R.id.fingerprint_msg))
        // a finger not recognised: the hint says so and the dialog keeps listening
        sensor.authenticationFails()
        idle()
        assertEquals(lock.getString(R.string.fingerprint_verification_failure), d.text(R.id.fingerprint_hint))
        assertNull(shadowOf(lock).nextStartedActivity)
        sensor.authenticationSucceeds()
        idle()
        lock.opened(MainActivity::class)
        assertTrue(lock.isFinishing)
        assertEquals("10001", SPUtils[app, SPUtils.UID, ""])
    }

    /**
     * Both paths can end at phone login. With no hardware, the choice is offered at once, and
     * taking it clears the stored user id and phone. With hardware, the choice appears only after
     * a lockout error.
     */
    @Test
    fun lockScreenFallsBackToPhoneLogin() {
        // no sensor: the dialog offers the phone login at once
        sensor(false, 0)
        val lock = startLock()
        val d = dialog(lock)!!
        assertEquals(View.VISIBLE, d.view!!.findViewById<View>(R.id.two_button).visibility)
        assertEquals(lock.getString(R.string.login_for_phone), d.text(R.id.yes_button))
        d.view!!.findViewById<View>(R.id.yes_button).performClick()
        lock.opened(LoginActivity::class)
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        assertEquals("", SPUtils[app, SPUtils.PHONE, ""])
        assertTrue(lock.isFinishing)
        // a sensor locked after too many tries: the same choice appears; the screen's own button logs in too
        sensor(true, 1)
        val locked = startLock()
        val d2 = dialog(locked)!!
        // The lockout is raised by calling a callback built on the dialog's own manager directly.
        // The dialog's hint and button change afterwards, so that callback reaches the dialog
        // through the manager it is given.
        FingerprintHelper.FingerprintAuthCallback(d2.fingerprintManager)
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked")
        assertEquals(locked.getString(R.string.verification_error), d2.text(R.id.fingerprint_hint))
        assertEquals(locked.getString(R.string.login_for_phone), d2.text(R.id.yes_button))
        // Cancelling only closes the dialog. The lock screen stays open, and its own login button
        // still leads to phone login, which clears the token.
        d2.view!!.findViewById<View>(R.id.cancel_button).performClick()
        assertFalse(locked.isFinishing)
        locked.findViewById<View>(R.id.login).performClick()
        locked.opened(LoginActivity::class)
        assertEquals("", SPUtils[app, SPUtils.TOKEN, ""])
    }

    /**
     * Each switch needs a recognised finger to change. On success the dialog closes, and both the
     * boolean preference and its statistics key ("1" for on, "0" for off) are written. The other
     * switch's state is left alone.
     */
    @Test
    fun switchSavesStateOnRecognisedFingerAndFlipsBackOnCancel() {
        val sensor = sensor(true, 1)
        val safe = Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get()
        val unlock = safe.findViewById<SwitchButton>(R.id.fingerprint_unlock)
        val withdraw = safe.findViewById<SwitchButton>(R.id.fingerprint_withdraw)
        assertTrue(unlock.isEnabled && withdraw.isEnabled)
        assertFalse(unlock.isChecked)
        unlock.performClick()
        assertEquals(safe.getString(R.string.pls_open_fingerprint_unlock), dialog(safe)!!.text(R.id.fingerprint_msg))
        sensor.authenticationSucceeds()
        idle()
        assertNull(dialog(safe))
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
        assertEquals("1", SPUtils[app, StatisticsUtils.fingerprintUnlockKey, ""])
        assertTrue(unlock.isChecked)
        // turning it off, then cancelling: the switch goes back on and the state stays
        unlock.performClick()
        val off = dialog(safe)!!
        assertEquals(safe.getString(R.string.pls_close_fingerprint_unlock), off.text(R.id.fingerprint_msg))
        // The know button cancels the turn-off. idle(300) gives the switch time to return to
        // checked before it is read.
        off.view!!.findViewById<View>(R.id.know_button).performClick()
        idle(300)
        assertTrue(unlock.isChecked)
        assertNull(dialog(safe))
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
        // the withdraw switch keeps its own state
        withdraw.performClick()
        dialog(safe)!!
        sensor.authenticationSucceeds()
        idle()
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW, false])
        assertEquals("1", SPUtils[app, StatisticsUtils.fingerprintWithdrawKey, ""])
        withdraw.performClick()
        dialog(safe)!!
        sensor.authenticationSucceeds()
        idle()
        assertEquals(false, SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW, false])
        assertEquals("0", SPUtils[app, StatisticsUtils.fingerprintWithdrawKey, ""])
        assertEquals(true, SPUtils[app, SPUtils.FINGERPRINT_UNLOCK, false])
    }

    @Test
    fun switchesDisabledWithoutSensorOrFinger() {
        // Two cases run: no hardware, and hardware with a zero second argument. Both disable the
        // two switches and differ only in the hint shown under them.
        for ((hardware, hint) in listOf(false to R.string.local_un_support_fingerprint_unlock, true to R.string.local_stop_fingerprint_function)) {
            sensor(hardware, 0)
            val safe = Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get()
            assertFalse(safe.findViewById<View>(R.id.fingerprint_unlock).isEnabled)
            assertFalse(safe.findViewById<View>(R.id.fingerprint_withdraw).isEnabled)
            assertEquals(safe.getString(hint), safe.text(R.id.fingerprint_unlock_hint))
        }
    }
}
