/*
 * Binds an Alipay account to the signed-in user through a chain of network and SDK calls. A tap on
 * the bind view asks the server to send an SMS code for the current uid, and the reply carries a
 * token. A dialog then collects a four-digit code, which is checked against that token; a good
 * check returns a second token. That second token goes through Alipay's auth flow off the main
 * thread, and the resulting auth code is uploaded together with it. A reply carrying a nickname
 * updates the screen and hands off to WithdrawActivity; most failures end in a toast and stop the
 * chain.
 */
package com.galsatia.hf.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.AuthTask
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.dialog.BaseCenterDialogFragment
import com.galsatia.hf.dialog.InputPhoneNumDialogFragment
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.AliAuthResult
import com.galsatia.hf.utils.InitUtils
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.StringUtils

import org.json.JSONArray
import org.json.JSONObject

class BindAccountActivity : BaseActionBarActivity() {

  /**
   * The lateinit views are assigned in onCreate and must not be read before it runs.
   * mAliPayAccountView and mAliPayAccountText are rewritten only after a successful upload.
   */
  lateinit var mBindAliPayView: View
  lateinit var mAliPayAccountText: TextView
  lateinit var mAliPayAccountView: TextView
  lateinit var mAliPayHintView: TextView

  /**
   * super.onClick runs first. Only the bind view starts the flow; any other non-null view closes
   * the screen.
   */
  override fun onClick(v: View?) {
    super.onClick(v)
    v?.run {
      when (v.id) {
        R.id.bind_alipay -> {
          sendBindSms()
        }
        else -> {
          finish()
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setCustomTitle(R.string.activity_title_add_account, resources.getColor(R.color.black_333333_color))
    setLeftImage(R.mipmap.action_bar_back, this)
    setContentView(R.layout.activity_bind_account)
    mBindAliPayView = findViewById(R.id.bind_alipay)
    mAliPayHintView = findViewById(R.id.alipay_account_hint)
    mBindAliPayView.setOnClickListener(this)
    mAliPayAccountText = findViewById(R.id.bind_alipay_text)
    // The hint shows whatever text InitUtils holds under the ALIPAY_TIPS_MSG key.
    mAliPayHintView.text = InitUtils.instance.getValueForKey(SPUtils.ALIPAY_TIPS_MSG)
    mAliPayAccountView = findViewById(R.id.alipay_account)
  }

  fun sendBindSms() {
    // With an empty uid no request is sent and no message is shown.
    if (!TextUtils.isEmpty(AccountManager.instance.uid)) {
      HttpApi.sendWithDrawSms(AccountManager.instance.uid, object : JsonHttpResponseHandler() {
        // Array-shaped replies are ignored.
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonArray: JSONArray?) {
        }

        // Only a status code of 0 with a non-empty data.token opens the dialog. A non-zero code
        // shows the server's own message. Any other shape, such as a missing status, missing data
        // or an empty token, falls through to the generic SMS error toast below.
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonObject: JSONObject?) {
          jsonObject?.run {
            optJSONObject("status")?.run {
              val status = JsonStatusUtils.parserStatus(this)
              if (status.code != 0) {
                Toast.makeText(this@BindAccountActivity, status.msg, Toast.LENGTH_SHORT).show()
                // This return exits onSuccess itself, because run is inline, so the generic toast
                // is skipped.
                return
              } else {
                jsonObject.optJSONObject("data")?.run {
                  val token = optString("token")
                  if (!TextUtils.isEmpty(token)) {
                    showDialog(token)
                    return
                  }
                }
              }
            }
          }
          Toast.makeText(this@BindAccountActivity, R.string.get_sms_code_error, Toast.LENGTH_SHORT).show()

        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: String?, error: Throwable?) {
          Toast.makeText(this@BindAccountActivity, R.string.get_sms_code_error, Toast.LENGTH_SHORT).show()

        }

      })
    }


  }

  fun showDialog(token: String) {
    // The prompt is the send_sms_phone string followed by the masked phone number.
    val title = getString(R.string.send_sms_phone) + StringUtils.hidePhoneXXXX(AccountManager.instance.phone)
    val dialog: InputPhoneNumDialogFragment = InputPhoneNumDialogFragment.show(supportFragmentManager, title)
    dialog.setActionListener(object : BaseCenterDialogFragment.Listener {
      override fun cancelAction() {

      }

      override fun yesAction() {
        // The dialog is closed before the code is checked, so an incomplete code only produces a
        // toast.
        dialog.dismiss()
        val num = dialog.getNum()
        // Only exactly four characters pass. For example, "123" shows pls_input_full_sms_code and
        // sends nothing.
        if (!TextUtils.isEmpty(num) && num?.length == 4) {
          HttpApi.validateWithDrawSms(AccountManager.instance.uid, token, num, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonArray: JSONArray?) {
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonObject: JSONObject?) {
              Log.v("baok", jsonObject?.optJSONObject("status").toString())
              jsonObject?.run {
                optJSONObject("status")?.run {
                  val status = JsonStatusUtils.parserStatus(this)
                  // The token read here shadows the SMS token and is the one passed on to
                  // bindAliPay. If data is missing, binding is skipped without any message.
                  if (status.code == 0) {
                    jsonObject.optJSONObject("data")?.run {
                      val token = optString("token")
                      bindAliPay(token)
                    }
                    dialog.dismissAllowingStateLoss()
                  } else {
                    Toast.makeText(this@BindAccountActivity, status.msg, Toast.LENGTH_SHORT).show()
                  }
                }
              }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: String?, error: Throwable?) {
              Toast.makeText(this@BindAccountActivity, R.string.bind_alipay_failure, Toast.LENGTH_SHORT).show()
            }

          })

        } else {
          Toast.makeText(this@BindAccountActivity, R.string.pls_input_full_sms_code, Toast.LENGTH_SHORT).show()
        }
      }

    })

  }

  fun bindAliPay(token:String) {

    val aliTask = object : AsyncTask<Void, Void, AliAuthResult?>() {

      // Runs on a background thread because getAuthInfo returns its JSON directly here and authV2
      // blocks until Alipay answers. Every path other than the success check below returns null.
      override fun doInBackground(vararg params: Void?): AliAuthResult? {
        HttpApi.getAuthInfo(AccountManager.instance.uid)?.run {
          optJSONObject("data")?.run {
            val sign = optString("sign")
            if (!TextUtils.isEmpty(sign)) {
              val authTask = AuthTask(this@BindAccountActivity)
              // The sign from the server is passed unchanged as the auth info string.
              var result = authTask.authV2(sign, true)
              Log.d("baok", "BindAccountActivity:bindAliPay:\n" + result?.get("resultStatus"))
              if (result != null && !result.isEmpty()) {
                val result = AliAuthResult(result, true)
                val resultStatus = result.getResultStatus()

                // 判断resultStatus 为“9000”且result_code
                // 为“200”则代表授权成功
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(result.getResultCode(), "200")) {
                  return result
                }
              }
            }
          }
        }

        return null
      }

      // Runs back on the main thread. A non-null result forwards its authCode with the validation
      // token; null shows bind_alipay_failure.
      override fun onPostExecute(result: AliAuthResult?) {
        super.onPostExecute(result)
        result?.run {
          Log.d("baok", "BindAccountActivity:onPostExecute:\n" + "success")
          uploadAliPay(result.authCode,token)
        } ?: let {
          Toast.makeText(this@BindAccountActivity, R.string.bind_alipay_failure, Toast.LENGTH_SHORT).show()
        }
      }
    }
    aliTask.execute()
  }


  /**
   * authCode comes from Alipay and token from the SMS validation step; the server receives both
   * along with the uid.
   */
  fun uploadAliPay(authCode: String,token:String) {
    HttpApi.uploadBindAliPay(AccountManager.instance.uid, authCode, token, object : JsonHttpResponseHandler() {
      override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonArray: JSONArray?) {
      }

      @SuppressLint("SetTextI18n")
      override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonObject: JSONObject?) {
        jsonObject?.run {
          optJSONObject("status")?.run {
            val status = JsonStatusUtils.parserStatus(this)
            // Any non-zero code shows the generic bind failure and not the server's message.
            if (status.code != 0) {
              Toast.makeText(this@BindAccountActivity, R.string.bind_alipay_failure, Toast.LENGTH_SHORT).show()
            } else {
              jsonObject.optJSONObject("data")?.run {
                val name = optString("nick_name")
                // An empty nickname leaves the screen unchanged and shows no message.
                if(!TextUtils.isEmpty(name)){
                  mAliPayAccountView.text = getString(R.string.alipay_account) + " " + name
                  mAliPayAccountText.text = getString(R.string.binded)
                  mAliPayAccountText.setTextColor(resources.getColor(R.color.device_ability_999999_color))

                  // The nickname travels as the alipay_user_name extra. finish() follows, so going
                  // back from WithdrawActivity does not return here.
                  val i = Intent()
                  i.setClass(this@BindAccountActivity, WithdrawActivity::class.java)
                  i.putExtra("alipay_user_name", name)
                  startActivity(i)
                  finish()
                }
              }
            }
          }
        }
      }

      // Transport or HTTP failures show the same message as a rejected upload.
      override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: String?, error: Throwable?) {
        Toast.makeText(this@BindAccountActivity, R.string.bind_alipay_failure, Toast.LENGTH_SHORT).show()
      }

    })
  }

}
