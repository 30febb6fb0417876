/*
 * The "my" screen: it shows the signed-in phone number or a login prompt, and sends taps to the
 * login, red-packet, settings, app-store and web-page screens. onCreateView inflates the layout,
 * keeps the views, and registers this fragment as click listener on six entries. onResume then
 * picks the header text and decides whether the header takes taps. onClick works out where each
 * tap goes from the view id and the account state. The status bar overrides the base setup to be
 * transparent and not fit system windows.
 */
package com.galsatia.hf.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.galsatia.hf.MainActivity
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.activity.RedPacketActivity
import com.galsatia.hf.activity.SettingActivity
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.utils.InitUtils
import com.galsatia.hf.utils.SPUtils

class MyFragment : BaseFragment(), View.OnClickListener {

    lateinit var mUserName: TextView
    lateinit var mUserPhone: TextView
    lateinit var mHeaderView: View

    override fun onClick(v: View?) {
        // Returns early with no activity, because every branch below needs one to start an Intent.
        if (v == null || activity == null) {
            return
        }
        when (v.id) {
            R.id.apprentice_red_packet -> {
                // With no uid the user is sent to LoginActivity instead, so RedPacketActivity only
                // opens for a signed-in account.
                if (!TextUtils.isEmpty(AccountManager.instance.uid)) {
                    val i = Intent()
                    i.setClass(activity, RedPacketActivity::class.java)
                    activity!!.startActivity(i)
                } else {
                    val i = Intent()
                    i.setClass(activity, LoginActivity::class.java)
                    activity!!.startActivity(i)
                }
            }
            R.id.encouragement -> {
                val uri = Uri.parse("market://details?id=" + activity!!.getPackageName())
                val i = Intent(Intent.ACTION_VIEW, uri)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Starting the Intent fails when no installed app handles the market scheme; the
                // exception is printed and the tap does nothing.
                try {
                    context!!.startActivity(i)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            R.id.faq -> {
                // The web address comes from InitUtils under this key; if it is empty, the tap is
                // ignored.
                val url = InitUtils.instance.getValueForKey(SPUtils.OFEN_QUESTION)
                if (!TextUtils.isEmpty(url) && activity != null) {
                    WebViewActivity.startActivity(activity!!, url)
                }
            }
            // This id only gets a listener in onResume when no phone is stored, so signed-in users
            // cannot reach this branch.
            R.id.header_layout -> {
                val i = Intent()
                i.setClass(activity, LoginActivity::class.java)
                activity!!.startActivity(i)
            }
            R.id.miner_tutorial -> {
                val url = InitUtils.instance.getValueForKey(SPUtils.MINER_TUTORIAL)
                if (!TextUtils.isEmpty(url) && activity != null) {
                    WebViewActivity.startActivity(activity!!, url)
                }
            }
            R.id.setting -> {
                val i = Intent()
                i.setClass(activity, SettingActivity::class.java)
                // Started from the host activity rather than the fragment, so the result is
                // delivered to the activity's onActivityResult under MainActivity.REQUEST_SETTING.
                activity!!.startActivityForResult(i, MainActivity.REQUEST_SETTING)
            }
            R.id.user_feedback -> {
                val url = InitUtils.instance.getValueForKey(SPUtils.USER_BACK)
                if (!TextUtils.isEmpty(url) && activity != null) {
                    WebViewActivity.startActivity(activity!!, url)
                }
            }
            else -> {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = attachView(inflater!!, R.layout.fragment_my_layout)
        // The header is left out here; onResume attaches or removes its listener each time.
        view.findViewById<View>(R.id.apprentice_red_packet).setOnClickListener(this)
        view.findViewById<View>(R.id.miner_tutorial).setOnClickListener(this)
        view.findViewById<View>(R.id.encouragement).setOnClickListener (this);
        view.findViewById<View>(R.id.setting).setOnClickListener(this)
        view.findViewById<View>(R.id.user_feedback).setOnClickListener(this)
        view.findViewById<View>(R.id.faq).setOnClickListener(this)
        mUserName = view.findViewById(R.id.user_name)
        mUserPhone = view.findViewById(R.id.phone_num)
        mHeaderView = view.findViewById(R.id.header_layout)
        return view
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from LoginActivity swaps the prompt for the phone
        // number without rebuilding the view.
        if (!TextUtils.isEmpty(AccountManager.instance.phone)) {
            mUserName.setText(AccountManager.instance.phone)
            mUserPhone.setVisibility(View.GONE)
            mHeaderView.setOnClickListener(null)
        } else {
            mUserName.setText(getString(R.string.click_login))
            mUserPhone.setVisibility(View.VISIBLE)
            mHeaderView.setOnClickListener(this)
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // super has already built and initialised a dark-font bar, so this reconfigures the same
        // instance and calls init again.
        mImmersionBar?.fitsSystemWindows(false)?.transparentStatusBar()?.init();
    }
}
