/*
 * Collects a person's name and ID card number and checks both locally. It then posts them to the
 * "bindingIdcard" endpoint and, on success, opens the withdraw screen. A submit click runs
 * submitBinding, which checks the uid, then the name, then the number. It stops at the first
 * failure, showing a message in mErrorText. If all pass, it shows the progress view and posts the
 * form. BindResultCallback hides the progress view again and either reports the server message or
 * moves on through openWithdraw.
 */
package com.galsatia.hf.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.JsonStatusUtils
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class IdCardActivity : BaseActionBarActivity(), TextView.OnEditorActionListener {
    private var isBindAli = ""
    private var aliUsername = ""

    lateinit var mNameEdit: EditText
    lateinit var mNumEdit: EditText
    lateinit var mErrorText: TextView
    lateinit var mProgressBar: View

    /**
     * Consumes the event only when it is an Enter key press. For IME actions that arrive without a
     * KeyEvent, event is null, so this returns false and default handling continues.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return event!=null && event.keyCode == KeyEvent.KEYCODE_ENTER
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v != null) {
            when(v.id) {
                R.id.submit -> {
                    submitBinding()
                }
                else -> {}
            }
        }
    }

    private fun submitBinding() {
        val name = mNameEdit.text.toString()
        val idnum = mNumEdit.text.toString()
        val uid = AccountManager.instance.uid
        // With no logged-in uid, the method returns silently and shows no error text.
        if (TextUtils.isEmpty(uid)) {
            return
        }
        // The name needs at least two characters, all in the CJK range. For example, "Li" is
        // rejected here.
        if (TextUtils.isEmpty(name) || name.length<2 || !isChineseName(name)) {
            mErrorText.setText(resources.getString(R.string.name_info_error))
            return
        }
        // The length check runs before the regex, so a 16-digit input is rejected without pattern
        // matching.
        if (TextUtils.isEmpty(idnum) || (idnum.length!=15 && idnum.length != 18) || !isValidIdCardNumber(idnum)) {
            mErrorText.setText(resources.getString(R.string.idcard_info_error))
            return
        }
        // Clears any earlier error. The progress view stays visible until one of the callback
        // methods hides it.
        mErrorText.setText("")
        mProgressBar.visibility = View.VISIBLE
        val callback = BindResultCallback()
        val url = HttpApi.API_URL + "bindingIdcard"
        val map = HttpApi.getParams()
        val body = FormBody.Builder()
                .add("uid", uid)
                .add("idcard", idnum)
                .add("name",URLEncoder.encode(name,"UTF-8"))
                .build()
        HttpClient.instance.post(url, map, body, callback)
    }

    inner class BindResultCallback : JsonCallback() {
        /**
         * Responses whose data is a JSON array trigger no action.
         */
        override fun onSuccess(data: JSONArray?) {
        }

        override fun onSuccess(data: JSONObject?) {
            mProgressBar.visibility = View.GONE
            if (data != null) {
                // With no "status" object, the handler returns after hiding the progress view and
                // makes no other UI change.
                val status = data.optJSONObject("status") ?: return
                val result = JsonStatusUtils.parserStatus(status)
                // A non-zero code counts as a failure, and the server message appears both as a
                // toast and in the error text.
                if (result.code!= 0) {
                    Toast.makeText(this@IdCardActivity, result.msg, Toast.LENGTH_SHORT).show()
                    mErrorText.text = result.msg
                } else {
                    Toast.makeText(this@IdCardActivity, this@IdCardActivity.getString(R.string.certification_success), Toast.LENGTH_SHORT).show()
                    openWithdraw()
                }
            }
        }

        override fun onFailure(code: Int) {
            mProgressBar.visibility = View.GONE
            Toast.makeText(this@IdCardActivity, R.string.bind_idcard_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openWithdraw() {
        val intent = Intent()
        intent.setClass(this, WithdrawNewActivity::class.java)
        startActivity(intent)
        // Finishing removes this form from the back stack, so Back does not return to it.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card)
        val title = getString(R.string.certification)
        setCustomTitle(title)
        setLeftImage(R.mipmap.action_bar_back, this)

        val intent = intent
        if (intent != null) {
            isBindAli = intent.getStringExtra("is_bind_ali")
            aliUsername = intent.getStringExtra("ali_username")
        }
        mNameEdit = findViewById(R.id.name_edit)
        mNumEdit = findViewById(R.id.num_edit)
        mNameEdit.setOnEditorActionListener(this)
        mNumEdit.setOnEditorActionListener(this)
        mErrorText = findViewById(R.id.bind_error)
        mProgressBar = findViewById(R.id.progress)
        findViewById<View>(R.id.submit).setOnClickListener(this)
        // The keyboard request is posted with a 200 ms delay rather than made directly in
        // onCreate.
        mNameEdit.postDelayed({ showHideKeyBoard(mNameEdit, true) }, 200)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard when the screen is paused.
        showHideKeyBoard(mNumEdit,false)
    }

    companion object {
        // True when the name consists only of CJK characters
        private fun isChineseName(name: String): Boolean {
            // Deletes every CJK character and checks that nothing is left. For example, "张三"
            // leaves "" and passes, while "张a" leaves "a" and fails.
            val value = name.replace(Regex("[\\u4e00-\\u9fa5]"),"")
            return value.length == 0
        }

        // True for a 15-digit number or 17 digits followed by a digit or 'x'
        private fun isValidIdCardNumber(idnum: String): Boolean {
            // Lower-casing lets a trailing 'X' match. For example, "12345678901234567X" becomes
            // "…567x", the 18-character alternative removes it all, and the result is true.
            val value = idnum.toLowerCase().replace(Regex("\\d{17}[\\dx]|\\d{15}"),"")
            return value.length == 0
        }
    }
}
