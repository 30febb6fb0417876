/*
 * Shows a lock screen that loads the saved phone number into the shared AccountManager, displays
 * it masked and at once opens the fingerprint dialog. Both buttons are routed through onClick: one
 * reopens the dialog, the other calls goToLogin. The dialog's confirmed callback also calls
 * goToLogin, its failed callback opens MainActivity, and cancelling leaves the lock screen
 * showing.
 */
package com.galsatia.hf.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.MainActivity
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment
import com.galsatia.hf.utils.StringUtils
import com.galsatia.hf.utils.SPUtils

class LockActivity : BaseActionBarActivity() {

    override fun onClick(v: View?) {
        super.onClick(v)

        v?.let {
            when(v.id) {
                R.id.fingerprint -> {
                    showFingerprintDialog()
                }
                R.id.login -> {
                    goToLogin()
                }
            }
        }
    }

    fun goToLogin() {
        // Stored user info is cleared before LoginActivity starts, and finish() then takes the
        // lock screen off the back stack so Back cannot return to it.
        SPUtils.clearUserInfo(this)

        val intent = Intent()
        intent.setClass(this@LockActivity, LoginActivity::class.java)
        startActivity(intent)

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_layout)

        findViewById<View>(R.id.fingerprint).setOnClickListener(this)
        findViewById<View>(R.id.login).setOnClickListener(this)

        // The phone is written to the AccountManager singleton, not just shown; when it is empty
        // the view keeps its layout text.
        AccountManager.instance.phone = SPUtils.get(this, SPUtils.PHONE, "") as String
        val phoneView = findViewById<TextView>(R.id.account_phone)
        if (!TextUtils.isEmpty(AccountManager.instance.phone)) {
            phoneView.text = StringUtils.hidePhoneXXXX(AccountManager.instance.phone)
        }

        // Called on every creation, so the prompt appears without a tap on the fingerprint button.
        showFingerprintDialog()
    }

    private fun showFingerprintDialog() {
        FingerprintCenterDialogFragment.createLockDialog(supportFragmentManager, resources.getString(R.string.pls_verification_fingerprint))
                .listener = object : FingerprintCenterDialogFragment.FingerprintDialogListener {
            override fun onConfirmed() {
                goToLogin()
            }

            override fun onCancelled() {

            }

            override fun onFailed() {
                val intent = Intent()
                intent.setClass(this@LockActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }
}
