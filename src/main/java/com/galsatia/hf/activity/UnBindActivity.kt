/*
 * Shows which payout accounts (WeChat, Alipay and a wallet address) are bound to the signed-in
 * user, and lets the user bind or unbind each one. refreshBindInfo fetches the binding list from
 * the server and writes names and account strings into the six TextViews. When a type is bound, it
 * stores that type's string in the tag of its username view; when it is not, it sets the tag to
 * null. onClick reads that tag to choose a path: a confirm dialog that calls unbindAccount with
 * the tag, or a binding flow. The binding flow's success callback calls refreshBindInfo, so every
 * successful bind or unbind ends in a fresh fetch that redraws the rows.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.galsatia.hf.R
import com.galsatia.hf.account.AlipayBinder
import com.galsatia.hf.account.ApiFactory
import com.galsatia.hf.account.BindingHolder.BindingListener
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.http.RequestParams
import com.galsatia.hf.dialog.BaseCenterDialogFragment
import com.galsatia.hf.dialog.InputBtcWalletAddressBottomDialog
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.dialog.WithdrawLoadingDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.StringUtils
import com.galsatia.hf.utils.JsonStatusUtils
import org.json.JSONArray
import org.json.JSONObject

class UnBindActivity : BaseActionBarActivity() {
    /**
     * These views are assigned in onCreate, so they must not be read before setContentView and the
     * lookups there have run.
     */
    lateinit var mWeChatUserName: TextView
    lateinit var mWeChatAccount: TextView
    lateinit var mAliPayUserName: TextView
    lateinit var mAliPayAccount: TextView
    lateinit var mWalletUserName: TextView
    lateinit var mWalletAccount: TextView
    /**
     * Kept as a field so a WeChat binding started by a tap can be picked up in onResume. Both of
     * its listener callbacks set it back to null, so the next tap builds a fresh binder.
     */
    private var wechatBinder: ApiFactory? = null
    /**
     * Created once and reused for every later Alipay binding; unlike the WeChat binder, it is
     * never set back to null.
     */
    private var alipayBinder: AlipayBinder? = null
    /**
     * Guards the Alipay flow so that repeated taps do not start overlapping bindings. It is set
     * before bind and cleared in both callbacks, so if neither callback runs it stays true and
     * further Alipay taps do nothing.
     */
    private var isBinding = false

    /**
     * All three rows use the same test: a String tag on the username view means bound, so a tap
     * asks to unbind; otherwise it starts binding. The third statistics argument records which one
     * happened: "0" for unbind, "1" for bind.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.wechat_layout -> if (mWeChatUserName.tag is String ) {
                StatisticsUtils.onEvent(this, StatisticsUtils.wechatEventId,"0")
                // Fills the row's current account text into whether_unbind, with cancel as the
                // first button and unbind as the second.
                val fragment = MessageDialogFragment.showDialog(supportFragmentManager, "", resources.getString(R.string.whether_unbind, mWeChatAccount.text), resources.getString(R.string.cancel), resources.getString(R.string.unbind))
                fragment.setActionListener(object : BaseCenterDialogFragment.Listener{
                    override fun yesAction() {
                        // The tag is read when the user confirms, not when the dialog opened, so a
                        // refresh that lands in between decides which type is sent.
                        unbindAccount(mWeChatUserName.tag as String)
                        fragment.dismissAllowingStateLoss()
                    }

                    override fun cancelAction() {
                    }
                })

            } else {
                StatisticsUtils.onEvent(this, StatisticsUtils.wechatEventId,"1")
                // Reuses a binder left over from an earlier tap. Here only the listener is
                // attached; the shown bind call for this binder is in onResume.
                if (wechatBinder == null) {
                    wechatBinder = ApiFactory().create()
                }

                wechatBinder!!.listener = object : BindingListener {
                    override fun onBound(token: String) {
                        refreshBindInfo()
                        // Clearing the field after either outcome means the next tap creates a new
                        // binder through ApiFactory, and onResume stops calling bind on the
                        // finished one.
                        wechatBinder = null
                    }

                    override fun onFailed() {
                        WithdrawLoadingDialogFragment.newInfoInstance(resources.getString(R.string.bind_alipay_failure), supportFragmentManager)
                        wechatBinder = null
                    }
                }
            }

            R.id.alipay_layout -> if (mAliPayUserName.tag is String) {
                StatisticsUtils.onEvent(this, StatisticsUtils.alipayEventId,"0")
                val fragment = MessageDialogFragment.showDialog(supportFragmentManager, "", resources.getString(R.string.whether_unbind, mAliPayAccount.text), resources.getString(R.string.cancel), resources.getString(R.string.unbind))
                fragment.setActionListener(object : BaseCenterDialogFragment.Listener{
                    override fun yesAction() {
                        unbindAccount(mAliPayUserName.tag as String)
                        fragment.dismissAllowingStateLoss()
                    }

                    override fun cancelAction() {
                    }
                })

            } else {
                StatisticsUtils.onEvent(this, StatisticsUtils.alipayEventId,"1")
                if (alipayBinder == null) {
                    alipayBinder = AlipayBinder()
                }
                if (!isBinding) {
                    isBinding = true
                    // The listener is set on the object that bind returns, right after the call.
                    // On failure, isBinding is reset first and then the info dialog is shown.
                    alipayBinder!!.bind(this).listener= object : BindingListener {
                        override fun onBound(token: String) {
                            refreshBindInfo()
                            isBinding = false
                        }

                        override fun onFailed() {
                            isBinding = false
                            WithdrawLoadingDialogFragment.newInfoInstance(resources.getString(R.string.bind_alipay_failure), supportFragmentManager)
                        }
                    }
                }
            }

            R.id.wallet_layout -> if (mWalletUserName.tag is String) {
                StatisticsUtils.onEvent(this, StatisticsUtils.walletEventId,"0")
                val fragment = MessageDialogFragment.showDialog(supportFragmentManager, "", resources.getString(R.string.whether_unbind, mWalletAccount.text), resources.getString(R.string.cancel), resources.getString(R.string.unbind))
                fragment.setActionListener(object : BaseCenterDialogFragment.Listener{
                    override fun yesAction() {
                        unbindAccount(mWalletUserName.tag as String)
                        fragment.dismissAllowingStateLoss()
                    }

                    override fun cancelAction() {
                    }
                })
            } else {
                StatisticsUtils.onEvent(this, StatisticsUtils.walletEventId,"1")
                // The wallet path has no binder field or guard flag. The bottom dialog reports
                // success through onBound, which triggers a refresh; a failure is ignored.
                InputBtcWalletAddressBottomDialog.show(supportFragmentManager)
                        .setResultListener(object : BindingListener {
                    override fun onBound(token: String) {
                        refreshBindInfo()
                    }

                    override fun onFailed() {
                    }
                })
            }

            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the findViewById calls below can find the rows.
        setContentView(R.layout.activity_unbind)
        setCustomTitle(getString(R.string.other_account_manager))
        setLeftImage(R.mipmap.action_bar_back, this)
        mWeChatUserName = findViewById(R.id.wechat_username)
        mWeChatAccount = findViewById(R.id.wechat_account)
        mAliPayUserName = findViewById(R.id.alipay_username)
        mAliPayAccount = findViewById(R.id.alipay_account)
        mWalletUserName = findViewById(R.id.wallet_username)
        mWalletAccount = findViewById(R.id.wallet_account)
        findViewById<View>(R.id.wechat_layout).setOnClickListener(this)
        findViewById<View>(R.id.alipay_layout).setOnClickListener(this)
        findViewById<View>(R.id.wallet_layout).setOnClickListener(this)
        // Initial fetch; until the response arrives, the rows show whatever the layout holds.
        refreshBindInfo()
    }

    override fun onStart() {
        super.onStart()
        StatisticsUtils.onPageStart(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first; when no WeChat binding is pending, the field
        // is null and nothing happens.
        wechatBinder?.bind(this)
    }

    fun refreshBindInfo() {
        // Without a signed-in uid, no request is sent and the views stay unchanged.
        if (TextUtils.isEmpty(AccountManager.instance.uid)) {
            return
        }
        val uid = AccountManager.instance.uid
        val callback: JsonCallback = object : JsonCallback() {
            override fun onSuccess(response: JSONObject?) {
                if (response != null) {
                    // Expects a body shaped like {"status":{...},"data":[...]}. A missing status,
                    // a non-zero status code, or a missing or empty data array leaves the views as
                    // they are.
                    val status: JSONObject? = response.optJSONObject("status")
                    if (status != null) {
                        val result: JsonStatusUtils.Status = JsonStatusUtils.parserStatus(status)
                        if (result.code == 0) {
                            val data: JSONArray? = response.optJSONArray("data")
                            if (data != null && data.length() > 0) {
                                val n: Int = data.length()
                                for (i in 0 until n) {
                                    val item: JSONObject? = data.optJSONObject(i)
                                    if (item != null) {
                                        // optString returns an empty string for a missing key. An
                                        // item with no type matches no branch, and one with no
                                        // is_binding falls into the unbound branch.
                                        val type: String = item.optString("type")
                                        val binding: String = item.optString("is_binding")
                                        val name: String = item.optString("nick_name")
                                        val accountName: String = item.optString("account_name")
                                        // Example:
                                        // {"type":"alipay","is_binding":"yes","nick_name":"N","account_name":"A"}
                                        // sets the Alipay name to N, the account to A and the tag
                                        // to "alipay". A later tap then passes "alipay" to
                                        // unbindAccount as the type.
                                        if (binding == "yes") {
                                            if (type != null) {
                                                when (type) {
                                                    "alipay" -> {
                                                        mAliPayUserName.text = name
                                                        mAliPayUserName.tag = type
                                                        mAliPayAccount.text = accountName
                                                    }

                                                    "weixin" -> {
                                                        mWeChatUserName.text = name
                                                        mWeChatUserName.tag = type
                                                        mWeChatAccount.text = accountName
                                                    }
                                                    "wallet" -> {
                                                        mWalletUserName.text =
                                                            StringUtils.maskName(name)
                                                        mWalletUserName.tag = type
                                                        mWalletAccount.text = accountName
                                                    }
                                                }
                                            }
                                        } else {
                                            // For an unbound type, only the name text and tag are
                                            // reset; the account view keeps its earlier text.
                                            // Types absent from the list leave their row
                                            // untouched.
                                            if (type != null) {
                                                when (type) {
                                                    "alipay" -> {
                                                        mAliPayUserName.text = resources.getString(R.string.no_bind)
                                                        mAliPayUserName.setTag(null)
                                                    }

                                                    "weixin" -> {
                                                        mWeChatUserName.text = resources.getString(R.string.no_bind)
                                                        mWeChatUserName.tag = null
                                                    }

                                                    "wallet" -> {
                                                        mWalletUserName.text = resources.getString(R.string.no_bind)
                                                        mWalletUserName.tag = null
                                                    }

                                                    else -> {
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The array form of the response is not used; array responses and request failures
            // leave the views unchanged.
            override fun onSuccess(response: JSONArray?) {
            }

            override fun onFailure(code: Int) {
            }
        }
        // 发送请求
        val url: String = HttpApi.API_URL + "mobile/accountBindInfo"
        // The uid is added to the shared parameter set from HttpApi.getParams and sent with a GET
        // request.
        val params: RequestParams = HttpApi.getParams()
        params.put("uid", uid)
        HttpClient.instance.get(url, params, callback)
    }

    /**
     * type is the tag value from a bound row, such as "weixin", "alipay" or "wallet", and is sent
     * unchanged to the release endpoint. An empty uid or type sends nothing.
     */
    fun unbindAccount(type: String) {
        if (TextUtils.isEmpty(AccountManager.instance.uid) || TextUtils.isEmpty(type)) {
            return
        }
        val uid = AccountManager.instance.uid
        val callback: JsonCallback = object : JsonCallback() {
            override fun onSuccess(response: JSONObject?) {
                if (response != null) {
                    val status: JSONObject? = response.optJSONObject("status")
                    if (status != null) {
                        val result: JsonStatusUtils.Status = JsonStatusUtils.parserStatus(status)
                        // A code of 0 triggers a refresh, which redraws the rows from the server's
                        // list, and then shows the success toast. Any other code shows the message
                        // parsed from the status block instead.
                        if (result.code == 0) {
                            refreshBindInfo()
                            Toast.makeText(
                                this@UnBindActivity,
                                resources.getString(R.string.unbind_success),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(this@UnBindActivity, result.msg, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }

            override fun onSuccess(response: JSONArray?) {
            }

            // Request failures and array bodies produce no toast, so the user sees no feedback on
            // them.
            override fun onFailure(code: Int) {
            }
        }

// 发送请求
        val url: String = HttpApi.API_URL + "mobile/releaseAccountBind"
        val params: RequestParams = HttpApi.getParams()
        params.put("uid", uid)
        params.put("type", type)
        HttpClient.instance.get(url, params, callback)
    }

    /**
     * Same Alipay flow as the bind branch of the click handler, with the same isBinding guard and
     * the same reset in both callbacks.
     */
    private fun startAlipayBinding() {
        if (alipayBinder == null) {
            alipayBinder = AlipayBinder()
        }
        if (!isBinding) {
            isBinding = true
            alipayBinder!!.bind(this)
                .listener = object : BindingListener {
                override fun onBound(token: String) {
                    // 绑定成功，刷新界面显示
                    refreshBindInfo()
                    isBinding = false
                }

                override fun onFailed() {
                    isBinding = false
                    WithdrawLoadingDialogFragment.newInfoInstance(
                        resources.getString(R.string.bind_alipay_failure),
                        supportFragmentManager
                    )
                }
            }
        }
    }

    /**
     * Same WeChat setup as the click handler: it builds or reuses the binder and attaches the
     * listener without calling bind, which is left to onResume.
     */
    private fun startWeChatBinding() {
        if (wechatBinder == null) {
            wechatBinder = ApiFactory().create()
        }

        wechatBinder!!.listener = object : BindingListener {
            override fun onBound(token: String) {
                // 绑定成功，刷新界面显示
                refreshBindInfo()
                wechatBinder = null
            }

            override fun onFailed() {
                WithdrawLoadingDialogFragment.newInfoInstance(
                    resources.getString(R.string.bind_alipay_failure),
                    supportFragmentManager
                )
                wechatBinder = null
            }
        }
    }

    /**
     * Same wallet flow as the click handler: a successful address entry refreshes the rows, and a
     * failure does nothing.
     */
    private fun showBtcWalletAddressDialog() {
        InputBtcWalletAddressBottomDialog.show(supportFragmentManager)
            .setResultListener(object : BindingListener {
            override fun onBound(token: String) {
                // 绑定成功，刷新界面显示
                refreshBindInfo()
            }

            override fun onFailed() {
            }
        })
    }
}
