/*
 * Screen for phone-number login in two steps. The send-SMS button checks the number, locks itself
 * behind a 60-second countdown and asks the server for a code, keeping the returned token in
 * mSmsToken. The login button then checks the number, the typed code and that token before calling
 * HttpApi.login. On status code 0, login stores uid, token and name through SPUtils, sets
 * AccountManager's phone and closes the screen. Nonzero statuses show their message in mHintText.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.utils.SPUtils

import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

//提供用户登录功能: 先请求短信验证码, 再用手机号, 验证码和服务器返回的秘钥登录.
class LoginActivity : BaseActionBarActivity(), View.OnClickListener {

    lateinit var mSendSmsButton:Button
    lateinit var mLoginButton:Button
    lateinit var mPhoneEdit:EditText
    lateinit var mSmsCodeEdit:EditText
    lateinit var mHintText:TextView

    //登录的时候用到.
    var mSmsToken:String = ""
    /**
     * Seconds left on the send-SMS countdown; refreshForbidTime decrements it on every tick and
     * puts it back to 60 once it drops below zero.
     */
    var FORBID_TIME = 60

    override fun onClick(v: View?) {
        // A null view is ignored.
        v?:return

        when(v.id){
            //左关闭按键.
            R.id.action_bar_left_img->{
                this.showHideKeyBoard(mPhoneEdit, false)
                this.finish()
            }
            //点击登录.
            R.id.login->{
                this.showHideKeyBoard(mPhoneEdit, false)

                //检测手机号码
                val num = mPhoneEdit.text.toString()
                var phoneNumIsGood = checkPhoneNum(num)
                val sms = mSmsCodeEdit.text.toString()

                // Checks run in a fixed order: number, then typed code, then token, each with its
                // own hint. A request is sent only when all three pass, so login needs a
                // successful SMS response earlier in this activity instance.
                if(phoneNumIsGood){
                    if(!TextUtils.isEmpty(sms)){
                        if(!TextUtils.isEmpty(mSmsToken)){
                            requestLogin(num, sms)
                        }else{
                            val hint = getString(R.string.pls_request_sms_num)
                            showHint(hint)
                        }
                    }else{
                        val hint = getString(R.string.pls_input_sms_num)
                        showHint(hint)
                    }
                }else{
                    val hint = getString(R.string.phone_num_bad)
                    showHint(hint)
                    Log.d("baok", "LoginActivity:onClick:\ninput info is bad")
                    return
                }
            }
            //请求短信.
            R.id.send_sms->{
                //检测手机号码.
                val num = mPhoneEdit.text.toString()
                val phoneNumIsGood = checkPhoneNum(num)

                if (phoneNumIsGood) {
                    // The button is locked before the request goes out, so the countdown runs even
                    // if the SMS request fails.
                    forbidButton()
                    requestSms(num)
                    mSmsCodeEdit.requestFocusFromTouch()
                } else {
                    val hint = getString(R.string.phone_num_bad)
                    showHint(hint)
                    Log.d("baok", "LoginActivity:onClick:\nnum is bad")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        setLeftImage(R.drawable.action_bar_close_selector, this)
        mPhoneEdit = findViewById(R.id.phone_edit)
        mSmsCodeEdit = findViewById(R.id.sms_edit)
        mSendSmsButton = findViewById(R.id.send_sms)
        mLoginButton = findViewById(R.id.login)
        mHintText = findViewById(R.id.hint_text)

        mSendSmsButton.setOnClickListener(this)
        mLoginButton.setOnClickListener(this)

        //进入页面时弹出键盘.
        mPhoneEdit.postDelayed({showHideKeyBoard(mPhoneEdit, true)}, 300)
    }

    /**
     * 检测手机号码是否合乎规范.
     */
    private fun checkPhoneNum(phoneNum:String):Boolean{
        // Eleven digits, starting with 1 and then 3 to 9. matches() must cover the whole string:
        // "13812345678" passes, "12812345678" fails on the second digit, and a 10-digit number
        // fails on length.
        val rex = "^1[3456789]\\d{9}$"
        val pattern = Pattern.compile(rex)
        val match = pattern.matcher(phoneNum)
        return match.matches()
    }

    private fun forbidButton(){
        // Turning off isClickable blocks further taps until refreshForbidTime turns it back on and
        // clears isSelected.
        mSendSmsButton.isClickable = false
        mSendSmsButton.isSelected = true
        mSendSmsButton.post(){refreshForbidTime()}
    }

    //每秒刷新一次倒计时, 结束后恢复按钮.
    private fun refreshForbidTime() {
        // The value is read before decrementing, so the label shows 60, 59 … 0. On the call that
        // reads -1, the counter resets to 60 and the button is re-enabled, about 61 seconds after
        // the tap.
        var time = FORBID_TIME
        FORBID_TIME--
        if(time < 0){
            FORBID_TIME = 60
            mSendSmsButton.isClickable = true
            mSendSmsButton.isSelected = false

            mSendSmsButton.setText(getString(R.string.send_sms))
        }else{
            // The remaining seconds are appended straight after the send_sms label text.
            var text = getString(R.string.send_sms)+time
            mSendSmsButton.setText(text)
            // The tick reschedules itself on the button every 1000 ms until the time < 0 branch
            // stops it.
            mSendSmsButton.postDelayed({refreshForbidTime()},1000)
        }
    }

    private fun showHint(hint:String){
        mHintText.setText(hint)
    }

    /**
     * 请求短信
     */
    private fun requestSms(phoneNum:String){
        HttpApi.requestSms(phoneNum, object : JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                Log.d("baok","LoginActivity:onSuccess:\n"+statusCode)
                jsonObject?.let {
                    val statusJsonObj = jsonObject.optJSONObject("status")
                    // JsonStatusUtils turns the "status" object into a code and message; code 0
                    // counts as success here.
                    val status = JsonStatusUtils.parserStatus(statusJsonObj)
                    if(status.code==0){
                        val dataJsonObj = jsonObject.optJSONObject("data")
                        dataJsonObj?.let {
                            // optString gives an empty string when "token" is missing, which
                            // leaves login blocked by the empty-token check.
                            val token = dataJsonObj.optString("token")
                            mSmsToken = token
                        }
                    }else{
                        val msg = status.msg
                        // Empty messages are skipped, so the previous hint stays on screen.
                        if(!TextUtils.isEmpty(msg)){
                            showHint(msg)
                        }
                    }
                }
            }

            // Array responses are only logged; mSmsToken is untouched.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {
                Log.d("baok","LoginActivity:onSuccess:\n"+jsonArray)
            }

            // A failed request shows no hint, and the countdown keeps running.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
                Log.d("baok","LoginActivity:onFailure:\n"+statusCode)
            }
        } )
    }

    /**
     * 发送登录请求.
     */
    private fun requestLogin(phoneNum:String, smsCode:String){
        // The stored SMS token is sent together with the typed code and number.
        HttpApi.login(mSmsToken, smsCode, phoneNum, object : JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                Log.d("baok","LoginActivity:onSuccess:\n"+statusCode)
                jsonObject?.let {
                    val statusJsonObj = jsonObject.optJSONObject("status")
                    val status = JsonStatusUtils.parserStatus(statusJsonObj)
                    if(status.code==0){
                        val dataJsonObj = jsonObject.optJSONObject("data")
                        dataJsonObj?.let {
                            val uid = dataJsonObj.optString("uid")
                            val token = dataJsonObj.optString("token")
                            // The server's "name" field is used as the phone and saved under both
                            // the NAME and PHONE keys.
                            val phone = dataJsonObj.optString("name")

                            val accountManager = AccountManager.instance
                            accountManager.phone = phone

                            SPUtils.set(this@LoginActivity,SPUtils.UID,uid)
                            SPUtils.set(this@LoginActivity,SPUtils.TOKEN,token)
                            SPUtils.set(this@LoginActivity,SPUtils.NAME,phone)

                            SPUtils.set(this@LoginActivity,SPUtils.PHONE,phone)
                            // The screen closes only when "data" is present; status 0 without
                            // "data" leaves it open with no hint.
                            finish()
                        }
                    }else{
                        val msg = status.msg
                        if(!TextUtils.isEmpty(msg)){
                            showHint(msg)
                        }
                    }
                }
            }

            // Array and failure responses do nothing, so the screen stays as it is with no hint.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
            }
        })
    }
}
