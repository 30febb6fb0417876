/*
 * Shows a withdrawal form with the account name taken from the alipay_user_name extra, then asks
 * the server to withdraw for the signed-in user. A tap on the withdraw view calls requestWithDraw,
 * which sends the uid through HttpApi.requestWithDraw. A reply with status code 0 and a data
 * object opens WithdrawResultActivity with the returned nick_name and cny values and closes this
 * form. A nonzero status or a request failure opens WithdrawErrorActivity and leaves this form
 * open underneath. onCreate must bind the views before any click can reach onClick.
 */
package com.galsatia.hf.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.utils.InitUtils
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.utils.SPUtils
import org.json.JSONArray
import org.json.JSONObject

class WithdrawActivity : BaseActionBarActivity() {
    lateinit var mUserName: TextView
    lateinit var mAllWithdraw: TextView
    
    /**
     * super.onClick runs first. A tap on all_withdraw does nothing here, and any other id that
     * reaches this method finishes the activity.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v != null) {
            when (v.id) {
                R.id.all_withdraw -> {
                }
                R.id.withdraw -> requestWithDraw()
                else -> finish()
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setCustomTitle(getString(R.string.withdraw))
        setLeftImage(R.mipmap.action_bar_back, this)
        mAllWithdraw = findViewById(R.id.all_withdraw)
        mAllWithdraw.setOnClickListener(this)
        findViewById<View>(R.id.withdraw).setOnClickListener(this)
        mUserName = findViewById(R.id.user_name)
        if (intent != null) {
            val userName = intent.getStringExtra("alipay_user_name")
            // The name is shown only when the extra is non-empty; otherwise the layout's own text
            // stays.
            if (!TextUtils.isEmpty(userName))
                mUserName.text = userName
        }
        val alipayTips = findViewById<TextView>(R.id.alipay_tips)
        // The tip text is read from the init values stored under ALIPAY_TIPS_MSG.
        alipayTips.text = InitUtils.instance.getValueForKey(SPUtils.ALIPAY_TIPS_MSG)
    }
    
    fun requestWithDraw() {
        // With an empty uid no request is sent and the tap has no visible effect.
        if (!TextUtils.isEmpty(AccountManager.instance.uid)) {
            HttpApi.requestWithDraw(AccountManager.instance.uid, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                    // A null body, a missing status object, or code 0 without a data object ends
                    // the callback with no screen change. Only a nonzero code leads to the error
                    // screen.
                    if (jsonObject != null) {
                        val statusJsonObject = jsonObject.optJSONObject("status")
                        if (statusJsonObject != null) {
                            val status = JsonStatusUtils.parserStatus(statusJsonObject)
                            if (status.code == 0) {
                                val dataJsonObject = jsonObject.optJSONObject("data")
                                if (dataJsonObject != null) {
                                    val userName = dataJsonObject.optString("nick_name")
                                    val money = dataJsonObject.optString("cny")
                                    val intent = Intent()
                                    intent.putExtra("userName", userName)
                                    intent.putExtra("money", money)
                                    intent.setClass(this@WithdrawActivity, WithdrawResultActivity::class.java)
                                    startActivity(intent)
                                    // Finishing here means backing out of the result screen does
                                    // not return to this form.
                                    finish()
                                }
                            } else {
                                jumpError()
                            }
                        }
                    }
                }
    
                // Responses that arrive as a JSON array are ignored.
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {
                }
    
                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
                    jumpError()
                }
            })
        }
    }
    
    
    fun jumpError() {
        val intent = Intent()
        intent.setClass(this, WithdrawErrorActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Unlike the success path, this passes no userName or money extras, so WithdrawResultActivity
     * sets both views to null text, which shows as empty.
     */
    fun jumpResult() {
        val intent = Intent()
        intent.setClass(this, WithdrawResultActivity::class.java)
        startActivity(intent)
    }
}
