/*
 * Settings screen offering an About link and a logout action. Logout blanks the account uid,
 * clears the stored user info, returns RESULT_OK to the caller and closes the screen. The logout
 * row is hidden when the account has no phone number.
 */
package com.galsatia.hf.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.utils.SPUtils

class SettingActivity : BaseActionBarActivity() {
  override fun onClick(v: View?) {
    super.onClick(v)
    when (v?.id) {
      R.id.about_us -> {
        val intent = Intent()
        intent.setClass(this,AboutActivity::class.java)
        startActivity(intent)
      }

      R.id.login_out -> {
        // The uid is blanked and the stored info cleared before RESULT_OK is set, so the caller
        // sees a logged-out state when it receives the result.
        AccountManager.instance.uid = ""
        SPUtils.clearUserInfo(this)
        setResult(Activity.RESULT_OK)
        finish()
      }

      else -> {
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setting)
    val title = getString(R.string.setting)
    setCustomTitle(title)
    setLeftImage(R.mipmap.action_bar_back, this)
    findViewById<View>(R.id.about_us).setOnClickListener(this)
    val loginOutView = findViewById<View>(R.id.login_out)
    // The listener is still attached below, but a GONE view cannot be tapped.
    if(TextUtils.isEmpty(AccountManager.instance.phone)){
      loginOutView.visibility = View.GONE
    }
    loginOutView.setOnClickListener(this)
  }

  override fun finish() {
    super.finish()
  }
}
