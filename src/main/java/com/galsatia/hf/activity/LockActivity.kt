package com.galsatia.hf.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.MainActivity
import com.galsatia.hf.R
import com.galsatia.hf.manager.UserManager
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment
import com.galsatia.hf.utils.MaskUtils
import com.galsatia.hf.utils.PrefsHelper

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
        PrefsHelper.clearLoginState(this)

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

        UserManager.getInstance().accountPhone = PrefsHelper.getValue(this, PrefsHelper.phoneKey(), "") as String
        val phoneView = findViewById<TextView>(R.id.account_phone)
        if (!TextUtils.isEmpty(UserManager.getInstance().accountPhone)) {
            phoneView.text = MaskUtils.getMaskPhone(UserManager.getInstance().accountPhone)
        }

        showFingerprintDialog()
    }

    private fun showFingerprintDialog() {
        FingerprintCenterDialogFragment.show(supportFragmentManager, resources.getString(R.string.pls_verification_fingerprint),
                "lock", object : FingerprintCenterDialogFragment.FingerprintDialogListener {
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
        })
    }
}
