/*
 * Shows two switches, one for fingerprint unlock and one for fingerprint withdraw, and keeps them
 * tied to boolean preferences read and written through SPUtils. onCreate finds the switches,
 * registers the activity as their listener, and disables both when checkFingerprintSupport reports
 * no usable fingerprint setup, writing an explanatory hint under each one. onResume copies the
 * stored booleans back onto the switches, so the visible state follows the preferences each time
 * the screen returns. When the user flips a switch away from its stored value, onCheckedChanged
 * opens a FingerprintCenterDialogFragment whose listener either writes the new value or flips the
 * switch back.
 */
package com.galsatia.hf.activity

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.widget.SwitchButton

class AccountSafeActivity : BaseActionBarActivity(),
        SwitchButton.OnCheckedChangeListener {


    /**
     * Assigned only inside checkFingerprintSupport. Both helper methods read it inside try blocks,
     * so an unset lateinit throws there and is reported as false.
     */
    private lateinit var mFingerPringManager: FingerprintManager

    /**
     * Readable from outside but assigned only in onCreate. Changes on both switches are routed to
     * this activity's onCheckedChanged.
     */
    lateinit var fingerprintWithdraw: SwitchButton
        private set
    lateinit var fingerprintUnLock: SwitchButton
        private set

    /**
     * A dialog opens only when the switch's new state differs from the stored preference.
     * A recognised fingerprint (reported as onFailed) saves the new state and cancelling flips
     * the switch back.
     */
    override fun onCheckedChanged(b: SwitchButton?) {
        // Dispatches on the view id. A null switch gives a null id, matches neither branch, and
        // nothing happens.
        when (b?.id) {
            R.id.fingerprint_unlock -> {

                // The preference is read fresh on every change, so the switch's new state is
                // compared with the stored value, not with its previous on-screen state. For
                // example, turning the switch on while the stored value is false opens the enable
                // dialog, but turning it on while the stored value is true opens nothing.
                val isOpen = SPUtils.get(this, SPUtils.FINGERPRINT_UNLOCK, false) as Boolean
                if (fingerprintUnLock.isChecked) {
                    if (!isOpen) {
                        // The listener is attached to the fragment returned by
                        // createSettingDialog. Its callbacks run later, after this method has
                        // already returned.
                        FingerprintCenterDialogFragment.createSettingDialog(supportFragmentManager, resources.getString(R.string.pls_open_fingerprint_unlock))
                                .listener = object : FingerprintCenterDialogFragment.FingerprintDialogListener {
                            override fun onConfirmed() {
                                // The flag is written to two stores, "1"/"0" through
                                // StatisticsUtils' key and a boolean under SPUtils' key. Both
                                // must change together on a recognised finger.
                                SPUtils.set(this@AccountSafeActivity, StatisticsUtils.fingerprintUnlockKey, "1")
                                SPUtils.set(this@AccountSafeActivity, SPUtils.FINGERPRINT_UNLOCK, true)
                            }

                            override fun onFailed() {
                                onConfirmed()
                            }

                            override fun onCancelled() {
                                // Reverts the switch after 200 ms on the view's queue. If setting
                                // isChecked notifies this listener again, the new state now equals
                                // the preference, so no second dialog opens.
                                fingerprintUnLock.postDelayed(object : Runnable {
                                    override fun run() {
                                        fingerprintUnLock.isChecked = false
                                    }
                                }, 200)
                            }
                        }
                    }


                } else {
                    // Turning the switch off prompts only while the preference still reads true.
                    // Confirming then writes "0" and false to the two keys.
                    if (isOpen) {
                        FingerprintCenterDialogFragment.createSettingDialog(supportFragmentManager, resources.getString(R.string.pls_close_fingerprint_unlock))
                                .listener = object : FingerprintCenterDialogFragment.FingerprintDialogListener {
                            override fun onConfirmed() {
                                SPUtils.set(this@AccountSafeActivity, StatisticsUtils.fingerprintUnlockKey, "0")
                                SPUtils.set(this@AccountSafeActivity, SPUtils.FINGERPRINT_UNLOCK, false)
                            }

                            override fun onFailed() {
                                onConfirmed()
                            }

                            override fun onCancelled() {
                                fingerprintUnLock.postDelayed(object : Runnable {
                                    override fun run() {
                                        fingerprintUnLock.isChecked = true
                                    }
                                }, 200)
                            }
                        }

                    }
                }


            }
            R.id.fingerprint_withdraw -> {
                // Same flow as the unlock branch, but with the withdraw keys and messages. The two
                // features are stored independently, so one can be on while the other is off.
                val isOpen = SPUtils.get(this, SPUtils.FINGERPRINT_WITHDRAW, false) as Boolean


                if (fingerprintWithdraw.isChecked) {
                    if (!isOpen) {
                        FingerprintCenterDialogFragment.createSettingDialog(supportFragmentManager, resources.getString(R.string.pls_open_fingerprint_withdraw))
                                .listener = object : FingerprintCenterDialogFragment.FingerprintDialogListener {
                            override fun onConfirmed() {
                                SPUtils.set(this@AccountSafeActivity, StatisticsUtils.fingerprintWithdrawKey, "1")
                                SPUtils.set(this@AccountSafeActivity, SPUtils.FINGERPRINT_WITHDRAW, true)
                            }

                            override fun onFailed() {
                                onConfirmed()
                            }

                            override fun onCancelled() {
                                fingerprintWithdraw.postDelayed(object : Runnable {
                                    override fun run() {
                                        fingerprintWithdraw.isChecked = false
                                    }
                                }, 200)
                            }
                        }
                    }
                } else {
                    if (isOpen) {
                        FingerprintCenterDialogFragment.createSettingDialog(supportFragmentManager, resources.getString(R.string.pls_close_fingerprint_withdraw))
                                .listener = object : FingerprintCenterDialogFragment.FingerprintDialogListener {
                            override fun onConfirmed() {
                                SPUtils.set(this@AccountSafeActivity, StatisticsUtils.fingerprintWithdrawKey, "0")
                                SPUtils.set(this@AccountSafeActivity, SPUtils.FINGERPRINT_WITHDRAW, false)
                            }

                            override fun onFailed() {
                                onConfirmed()
                            }

                            override fun onCancelled() {
                                // Cancelling the disable dialog turns the switch back on, matching
                                // the preference, which still reads true.
                                fingerprintWithdraw.postDelayed(object : Runnable {
                                    override fun run() {
                                        fingerprintWithdraw.isChecked = true
                                    }
                                }, 200)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * TargetApi only tells lint which API level is assumed. On older devices this still runs, and
     * checkFingerprintSupport takes its failure paths there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_safe)
        setCustomTitle(getString(R.string.account_safe))
        setLeftImage(R.mipmap.action_bar_back, this)
        fingerprintWithdraw = findViewById(R.id.fingerprint_withdraw)
        fingerprintUnLock = findViewById(R.id.fingerprint_unlock)
        val fingerprintWithdrawHint :TextView= findViewById(R.id.fingerprint_withdraw_hint)
        val fingerprintUnLockHint :TextView= findViewById(R.id.fingerprint_unlock_hint)
        fingerprintWithdraw.setOnCheckedChangeListener(this)

        fingerprintUnLock.setOnCheckedChangeListener(this)
        // Listeners are registered before this check, and unsupported devices get disabled
        // switches rather than hidden ones. onResume still sets their checked state from the
        // preferences.
        if (!checkFingerprintSupport(fingerprintWithdrawHint,fingerprintUnLockHint)){
            fingerprintWithdraw.setEnabled(false)
            fingerprintUnLock.setEnabled(false)
        }
    }

    /**
     * Reports the page start to StatisticsUtils on each start, before onResume syncs the switches.
     */
    override fun onStart() {
        super.onStart()
        StatisticsUtils.onPageStart(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the screen, so a cancelled dialog or a change
        // stored elsewhere shows up here. If setting isChecked notifies the listener, the new
        // state equals the stored one and no dialog opens.
        val fingerprintUnlock = SPUtils.get(this, SPUtils.FINGERPRINT_UNLOCK, false) as Boolean
        fingerprintUnLock.isChecked = fingerprintUnlock
        val fingerprintWithdraw = SPUtils.get(this, SPUtils.FINGERPRINT_WITHDRAW, false) as Boolean
        this.fingerprintWithdraw.isChecked = fingerprintWithdraw

    }


    /**
     * Returns true only when the service is obtained, the device is at API 23 or above, hardware
     * is detected and at least one fingerprint is enrolled. Every false path writes a hint to both
     * text views: a missing service or missing hardware gives the unsupported messages, and no
     * enrolled fingerprint gives the stop message.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun checkFingerprintSupport(fingerprintWithdrawHint : TextView,fingerprintUnlockHint :TextView):Boolean{

        try{
            // A null service fails the non-null cast and throws. The catch therefore covers
            // devices without the service as well as lookup errors, and the manager then stays
            // unset.
            mFingerPringManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        }catch (e:Throwable){
            fingerprintWithdrawHint.text =resources.getString(R.string.local_un_support_fingerprint_withdraw)
            fingerprintUnlockHint.text =  resources.getString(R.string.local_un_support_fingerprint_unlock)
           return false
        }

       var flag=false
        // Only API level 23 and above are checked. Lower levels always get the unsupported hints
        // and return false.
        if (Build.VERSION.SDK_INT >= 23) {
            if (isFingerprintHardwareDetected()){
                if (hasEnrolledFingerprint()){
                    flag= true
                }else{
                    fingerprintWithdrawHint.text = resources.getString(R.string.local_stop_fingerprint_function)
                    fingerprintUnlockHint.text = resources.getString(R.string.local_stop_fingerprint_function)
                }
            }else{
                fingerprintWithdrawHint.text =resources.getString(R.string.local_un_support_fingerprint_withdraw)
                fingerprintUnlockHint.text =  resources.getString(R.string.local_un_support_fingerprint_unlock)
            }
        } else {
            fingerprintWithdrawHint.text =resources.getString(R.string.local_un_support_fingerprint_withdraw)
            fingerprintUnlockHint.text =  resources.getString(R.string.local_un_support_fingerprint_unlock)
        }

        return flag
    }

    /**
     * Any exception, including an unset manager, is reported as no enrolled fingerprint. That
     * leads checkFingerprintSupport to show the stop message.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun hasEnrolledFingerprint():Boolean{
        return try{
            mFingerPringManager.hasEnrolledFingerprints()
        }catch (e:Throwable){
            false
        }
    }

    /**
     * Any exception here is read as no hardware, which sends checkFingerprintSupport to the
     * unsupported hints.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun isFingerprintHardwareDetected():Boolean{
        return try{
            mFingerPringManager.isHardwareDetected()
        }catch (e:Throwable){
            false
        }
    }
}
