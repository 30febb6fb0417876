/*
 * Shows the about screen with the app version name and the WeChat account name and QQ number read
 * from InitUtils. Each of those two replaces the layout's text only when it is non-empty. The
 * activity is the single click listener for both text views and the action-bar left image. A
 * WeChat tap copies the shown text to the clipboard and shows a toast. A QQ tap joins a group
 * using a separate key, and any other clicked view closes the screen.
 */
package com.galsatia.hf.activity

import android.content.Context
import android.os.Bundle
import android.text.ClipboardManager
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.galsatia.hf.R
import com.galsatia.hf.utils.AppUtils
import com.galsatia.hf.utils.InitUtils
import com.galsatia.hf.utils.QQUtils
import com.galsatia.hf.utils.SPUtils

class AboutActivity : BaseActionBarActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        val title = getString(R.string.about_us)
        setCustomTitle(title)
        // Passing this as listener routes clicks from the left image into onClick, where an id
        // other than the two text views reaches finish().
        setLeftImage(R.mipmap.action_bar_back, this)
        val weChatNum = findViewById<TextView>(R.id.wechat_num)
        val qqGroup = findViewById<TextView>(R.id.qq_group)
        weChatNum.setOnClickListener(this)
        qqGroup.setOnClickListener(this)
        val wxNum = InitUtils.instance.getValueForKey(SPUtils.WX_PUBLIC_NAME)
        if (!TextUtils.isEmpty(wxNum)) {
            weChatNum.text = wxNum
        }
        val qqNum = InitUtils.instance.getValueForKey(SPUtils.QQ_NUMBER)
        if (!TextUtils.isEmpty(qqNum)) {
            qqGroup.text = qqNum
        }
        val versionName = findViewById<TextView>(R.id.version)
        versionName.text = AppUtils.getVersionName(this@AboutActivity)

    }


    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.wechat_num -> {
                    if (v is TextView) {
                        val text = v.text
                        if (!TextUtils.isEmpty(text)) {
                            val systemService = getSystemService(Context.CLIPBOARD_SERVICE)
                            // The cast to android.text.ClipboardManager works because the
                            // clipboard service's android.content.ClipboardManager extends it.
                            val copy = systemService as ClipboardManager
                            copy.text = text
                            Toast.makeText(this@AboutActivity, R.string.clipboard_toast, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                R.id.qq_group -> {
                    // The group is joined with QQ_KEY, not the displayed number, and an empty key
                    // makes the tap do nothing.
                    val key = InitUtils.instance.getValueForKey(SPUtils.QQ_KEY)
                    if (!TextUtils.isEmpty(key)) {
                        QQUtils.joinQQGroup(this@AboutActivity, key)
                    }
                }
                else -> {
                    finish()
                }
            }
        }
    }
}
