/*
 * Runs the withdrawal screen: it loads the user's balance, step amount and per-channel thresholds
 * from the server, lets the user pick one of three payout accounts (alipay, WeChat pay, wallet)
 * and set an amount, then sends a two-stage confirm/withdraw request. requestWithdrawInfo, started
 * in onCreate, fills canWithdraw, withdrawBase, cnyDoorSill and coinDoorSill. The text watcher,
 * the up/down buttons and updatePaySelection all compare against these fields with BigDecimal.
 * Each account row's view tag holds a Boolean "bound" flag, and onClick reads it to choose between
 * a binding flow and selecting the row. Withdrawing posts action "confirm" and shows a summary
 * dialog; doWithdraw later posts action "withdraw" and opens the result or error screen.
 */
package com.galsatia.hf.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.galsatia.hf.dialog.BaseBottomDialogFragment
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment
import com.galsatia.hf.dialog.FingerprintCenterDialogFragment.FingerprintDialogListener
import com.galsatia.hf.dialog.InputAlipayNumBottomDialog
import com.galsatia.hf.dialog.InputBtcWalletAddressBottomDialog
import com.galsatia.hf.dialog.InputPhoneNumBottomDialog
import com.galsatia.hf.dialog.WithdrawDialogFragment
import com.galsatia.hf.dialog.WithdrawLoadingDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.BindTipHelper
import com.galsatia.hf.utils.StringUtils
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.widget.LoadingErrorLayout
import com.galsatia.hf.wxapi.WxApiHelper
import java.math.BigDecimal
import java.util.regex.Pattern
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject

class WithdrawNewActivity : BaseActionBarActivity(), View.OnClickListener {

    /**
     * Step amount from the server's "withdrawBase". Up and down add or subtract it, and down never
     * goes below it. It is kept as text and parsed into a BigDecimal at each use; it stays "0"
     * until the info request succeeds.
     */
    private var withdrawBase = "0"
    lateinit var numEdit: EditText
    lateinit var upView: ImageView
    lateinit var downView: ImageView
    lateinit var canWithdrawNumView: TextView
    /**
     * Withdrawable balance as text. It is the upper limit for the up button and for the amount
     * checks in the text watcher; it stays "0" until loaded.
     */
    private var canWithdraw = "0"
    /**
     * Minimum balance needed to withdraw to alipay or WeChat pay; coinDoorSill is the same limit
     * for the wallet. An empty value skips the check, because every comparison is guarded by
     * TextUtils.isEmpty.
     */
    private var cnyDoorSill = "0"
    private var coinDoorSill = "0"
    /**
     * Last entered text that had at most one decimal point. The watcher puts it back when a second
     * point is typed.
     */
    private var lastValidInput = ""

    lateinit var alipayLayout: LinearLayout
    private lateinit var alipayCheckView: ImageView
    lateinit var alipayNameView: TextView
    private lateinit var alipayHintView: TextView
    lateinit var wxPayLayout: LinearLayout
    private lateinit var wxPayCheckView: ImageView
    lateinit var wxPayNameView: TextView
    private lateinit var wxPayHintView: TextView
    lateinit var walletLayout: LinearLayout
    private lateinit var walletCheckView: ImageView
    lateinit var walletNameView: TextView
    private lateinit var walletHintView: TextView
    private lateinit var withdrawView: TextView
    private lateinit var withdrawNeedKnowView: TextView
    /**
     * Pending WeChat binding controller. showWxPayBindDialog creates it or reuses the existing
     * one. onResume binds it again to this activity while it is non-null, and BindWxPayCallback
     * clears it after success or failure.
     */
    var bindController: ApiFactory? = null

    lateinit var loadingErrorLayout: LoadingErrorLayout

    /**
     * Which payout account is chosen. updatePaySelection sets all three flags together, and each
     * caller passes exactly one true. postWithdrawRequest turns them into the "type" form field.
     */
    private var alipaySelected = false
    private var wxPaySelected = false
    private var walletSelected = false
    private lateinit var withdrawTypeView: TextView
    lateinit var withdrawHintView: TextView

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == null) return
        // Account rows read their tag to tell a bound account, which gets selected, from an
        // unbound one, which starts a binding prompt.
        when (v.id) {
            R.id.alipay_layout -> {
                // The tag is only set once WithdrawInfoCallback or a bind callback has run. Before
                // that it is null, the "is Boolean" check fails, and the click does nothing.
                val isBind = v.tag
                if (isBind is Boolean) {
                    if (!isBind) {
                        BindTipHelper
                                .show(supportFragmentManager, R.string.alipay)
                    } else {
                        updatePaySelection(true, false, false)
                    }
                }
            }
            R.id.wx_layout -> {
                // For the WeChat row, the installed check comes before the bound check, so without
                // WeChat installed only the toast appears.
                if (!WxApiHelper.isInstalled(this)) {
                    Toast.makeText(this, R.string.pls_install_wx, Toast.LENGTH_SHORT).show()
                    return
                }
                val isBind = v.tag
                if (isBind is Boolean) {
                    if (!isBind) {
                        BindTipHelper
                                .show(supportFragmentManager, R.string.wechat)
                    } else {
                        updatePaySelection(false, true, false)
                    }
                }
            }
            R.id.wallet_layout -> {
                val isBind = v.tag
                if (isBind is Boolean) {
                    if (!isBind) {
                        // An unbound wallet opens the address input dialog directly, and its
                        // result goes to BindBtcWalletCallback.
                        InputBtcWalletAddressBottomDialog.show(supportFragmentManager)
                                .setResultListener(BindBtcWalletCallback())
                    } else {
                        updatePaySelection(false, false, true)
                    }
                }
            }
            R.id.withdraw -> {
                StatisticsUtils.onEvent(this, StatisticsUtils.withdrawEvent)
                confirmWithdraw()
            }
            // Adds one step to the current amount (empty text counts as 0) and writes it back only
            // if the result does not exceed the balance. Example with base 10 and balance 25: "10"
            // becomes "20"; a second tap would give 30 > 25, so the text stays "20".
            R.id.up -> {
                val edit = numEdit.text.toString()
                try {
                    val amount = if (TextUtils.isEmpty(edit)) "0.0" else edit
                    val bigDecimal = BigDecimal(amount)
                            .add(BigDecimal(withdrawBase))
                    if (bigDecimal.compareTo(BigDecimal(canWithdraw)) != 1) {
                        numEdit.setText(bigDecimal.toPlainString())
                    }
                } catch (e: Exception) {
                }

            }
            // Subtracts one step and writes the result only if it is still at least one step.
            // Example with base 10: "25" becomes "15", then "15" would give 5 < 10, so it stays.
            // Empty text throws from BigDecimal and is ignored.
            R.id.down -> {
                val edit = numEdit.text.toString()
                try {
                    val bigDecimal = BigDecimal(edit)
                            .subtract(BigDecimal(withdrawBase))
                    if (bigDecimal.compareTo(BigDecimal(withdrawBase)) != -1) {
                        numEdit.setText(bigDecimal.toPlainString())
                    }
                } catch (e: Exception) {
                }

            }
            // Fills in the whole balance. setText runs the text watcher, which recolours the label
            // and updates the up/down state.
            R.id.all_withdraw -> {
                StatisticsUtils.onEvent(this, StatisticsUtils.allWithdrawEvent)
                numEdit.setText(canWithdraw)
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_withdraw)

        val title = getString(R.string.withdraw)
        setCustomTitle(title)
        setLeftImage(R.mipmap.action_bar_back, this)

        withdrawTypeView = findViewById(R.id.withdraw_type)
        numEdit = findViewById(R.id.num_edit)
        // The watcher is attached before any data arrives. The setText calls in
        // WithdrawInfoCallback therefore already run it against the loaded values.
        numEdit.addTextChangedListener(textWatcher)
        upView = findViewById(R.id.up)
        downView = findViewById(R.id.down)
        upView.setOnClickListener(this)
        downView.setOnClickListener(this)

        canWithdrawNumView = findViewById(R.id.can_withdraw_num)

        findViewById<View>(R.id.all_withdraw)
                .setOnClickListener(this)

        withdrawNeedKnowView = findViewById(R.id.withdraw_need_know)
        withdrawHintView = findViewById(R.id.withdraw_hint)

        alipayLayout = findViewById(R.id.alipay_layout)
        alipayLayout.setOnClickListener(this)
        alipayCheckView = findViewById(R.id.alipay_check_icon)
        alipayNameView = findViewById(R.id.alipay_name)
        alipayHintView = findViewById(R.id.alipay_hint)

        wxPayLayout = findViewById(R.id.wx_layout)
        wxPayLayout.setOnClickListener(this)
        wxPayCheckView = findViewById(R.id.wxpay_check_icon)
        wxPayNameView = findViewById(R.id.wxpay_name)
        wxPayHintView = findViewById(R.id.wxpay_hint)

        walletLayout = findViewById(R.id.wallet_layout)
        walletLayout.setOnClickListener(this)
        walletCheckView = findViewById(R.id.wallet_check_icon)
        walletNameView = findViewById(R.id.wallet_name)
        walletHintView = findViewById(R.id.wallet_hint)


        withdrawView = findViewById(R.id.withdraw)
        withdrawView.setOnClickListener(this)

        loadingErrorLayout = findViewById(R.id.empty_layout)
        // Content stays hidden behind the loading state until WithdrawInfoCallback calls showData
        // or showError.
        loadingErrorLayout.bindLoadView(findViewById<View>(R.id.content_layout))
        loadingErrorLayout.showLoading()

        requestWithdrawInfo()
    }

    override fun onResume() {
        super.onResume()
        // Each time the activity comes back to the foreground while a WeChat binding is pending,
        // the controller is bound to this activity again.
        if (bindController != null) {
            bindController!!.bind(this)
        }
    }

    private fun clearBindController() {
        bindController = null
    }

    private fun requestWithdrawInfo() {
        // GET request to showWithdraw carrying only the uid; WithdrawInfoCallback handles both the
        // reply and network failure.
        val uid = AccountManager.instance.uid
        val jsonCallback = WithdrawInfoCallback()
        val fullUrl = HttpApi.API_URL + "mobile/v2/showWithdraw"
        val params = HttpApi.getParams()
        params.put("uid", uid)
        HttpClient.instance.get(fullUrl, params, jsonCallback)
    }

    private fun showAlipayBindDialog() {
        // The alipay binder is created fresh on each call, and its result reaches
        // BindAlipayCallback.
        AlipayBinder().bind(this).listener = BindAlipayCallback()
    }

    private fun showWxPayBindDialog() {
        // A controller left over from an earlier attempt is reused, and only its listener is
        // replaced. This keeps the one instance that onResume re-binds.
        if (bindController == null) {
            bindController = ApiFactory().create()
        }
        bindController!!.listener = BindWxPayCallback()
    }

    private fun showWalletBindDialog() {
        InputBtcWalletAddressBottomDialog.show(supportFragmentManager)
                .setResultListener(BindBtcWalletCallback())
    }

    /**
     * Marks one account row as chosen: the selected state and check icon follow the flags, and
     * INVISIBLE keeps the icon's space in the row. It then enables or disables the withdraw button
     * against the threshold for that channel. If all three flags are false, the button is left
     * unchanged.
     */
    private fun updatePaySelection(alipay: Boolean, wx: Boolean, wallet: Boolean) {
        this.alipaySelected = alipay
        this.wxPaySelected = wx
        this.walletSelected = wallet

        alipayLayout.isSelected = alipay
        alipayCheckView.visibility = if (alipay) View.VISIBLE else View.INVISIBLE

        wxPayLayout.isSelected = wx
        wxPayCheckView.visibility = if (wx) View.VISIBLE else View.INVISIBLE

        walletLayout.isSelected = wallet
        walletCheckView.visibility = if (wallet) View.VISIBLE else View.INVISIBLE

        // alipay and WeChat pay share cnyDoorSill. Example: balance "5" with threshold "10" gives
        // 5 < 10, so the button gets the grey background, shows the threshold text and stops being
        // clickable.
        if (alipay || wx) {
            if (!TextUtils.isEmpty(cnyDoorSill) &&
                    (BigDecimal(canWithdraw).compareTo(BigDecimal(cnyDoorSill))) == -1) {
                withdrawView.setBackgroundResource(R.mipmap.no_withdraw_button_bg)
                withdrawView.text = resources.getString(R.string.cny_door_sill, cnyDoorSill)
                withdrawView.isClickable = false
            } else {
                withdrawView.setBackgroundResource(R.mipmap.login_out_bt)
                withdrawView.text = resources.getString(R.string.extract)
                withdrawView.isClickable = true
            }

        } else if (wallet) {
            // The wallet uses coinDoorSill instead, with the same rule: a balance strictly below
            // the threshold disables the button, and an equal balance leaves it enabled.
            if (!TextUtils.isEmpty(coinDoorSill) &&
                    (BigDecimal(canWithdraw).compareTo(BigDecimal(coinDoorSill))) == -1) {
                withdrawView.setBackgroundResource(R.mipmap.no_withdraw_button_bg)
                withdrawView.text = resources.getString(R.string.coin_door_sill, coinDoorSill)
                withdrawView.isClickable = false
            } else {
                withdrawView.setBackgroundResource(R.mipmap.login_out_bt)
                withdrawView.text = resources.getString(R.string.extract)
                withdrawView.isClickable = true
            }
        }
    }

    /**
     * Same threshold check as the alipay/WeChat branch of updatePaySelection, without touching the
     * row selection.
     */
    private fun updateWithdrawButtonForCny() {
        if (!TextUtils.isEmpty(cnyDoorSill) &&
                (BigDecimal(canWithdraw).compareTo(BigDecimal(cnyDoorSill))) == -1) {
            withdrawView.setBackgroundResource(R.mipmap.no_withdraw_button_bg)
            withdrawView.text = resources.getString(R.string.cny_door_sill, cnyDoorSill)
            withdrawView.isClickable = false
        } else {
            withdrawView.setBackgroundResource(R.mipmap.login_out_bt)
            withdrawView.text = resources.getString(R.string.extract)
            withdrawView.isClickable = true
        }
    }

    /**
     * Same threshold check as the wallet branch of updatePaySelection, without touching the row
     * selection.
     */
    private fun updateWithdrawButtonForCoin() {
        if (!TextUtils.isEmpty(coinDoorSill) &&
                (BigDecimal(canWithdraw).compareTo(BigDecimal(coinDoorSill))) == -1) {
            withdrawView.setBackgroundResource(R.mipmap.no_withdraw_button_bg)
            withdrawView.text = resources.getString(R.string.coin_door_sill, coinDoorSill)
            withdrawView.isClickable = false
        } else {
            withdrawView.setBackgroundResource(R.mipmap.login_out_bt)
            withdrawView.text = resources.getString(R.string.extract)
            withdrawView.isClickable = true
        }
    }

    fun confirmWithdraw() {
        // Nothing is sent until an account is chosen, so postWithdrawRequest always has a type
        // when called from here.
        if (!alipaySelected && !wxPaySelected && !walletSelected) {
            Toast.makeText(this, R.string.pls_select_account, Toast.LENGTH_SHORT).show()
            return
        }

        val loadingStr = resources.getString(R.string.loading)
        // This loading dialog is dismissed both at the start of onSuccess and in onFailure, so
        // each reply closes it.
        val loadingDialog = WithdrawLoadingDialogFragment
                .newLoadingInstance(loadingStr, supportFragmentManager)

        // request withdraw confirmation info
        val jsonCallback = object : JsonCallback() {
            override fun onSuccess(array: JSONArray?) {

            }

            override fun onSuccess(obj: JSONObject?) {
                loadingDialog.dismissAllowingStateLoss()
                if (obj == null) return
                val jsonObject = obj.optJSONObject("status") ?: return
                val result = JsonStatusUtils.parserStatus(jsonObject)
                // Status code 0 with a data object opens the summary dialog. The user's action in
                // that dialog moves on to verification.
                if (result.code == 0) {
                    val data = obj.optJSONObject("data")
                    if (data != null) {
                        val title = data.optString("title")
                        val name = data.optString("account")
                        val desc = data.optString("desc")

                        val withdrawBtc = data.optString("withdrawBtc")
                        val withdrawCny = data.optString("withdrawCny")
                        val serviceChargeBtc = data.optString("serviceChargeBtc")

                        val hint = data.optString("hint")

                        val dialog = WithdrawDialogFragment()
                        val args = Bundle()
                        // The dialog has places for the title, the amount paid out, the service
                        // charge and the hint; account, desc and withdrawBtc are not shown.
                        args.putString(WithdrawDialogFragment.TITLE, title)
                        args.putString(WithdrawDialogFragment.REAL_CNY, withdrawCny)
                        args.putString(WithdrawDialogFragment.SERVER_CNY, serviceChargeBtc)
                        args.putString(WithdrawDialogFragment.HINT, hint)
                        dialog.arguments = args
                        dialog.show(supportFragmentManager, "WithdrawDialogFragment")

                        // The listener is attached after show(); the dialog calls onAction when
                        // the user confirms the summary.
                        dialog.listener = object : BaseBottomDialogFragment.Listener {
                            override fun onAction() {

                                // The stored preference comes back untyped, with false as the
                                // default, so it is cast to Boolean below. Enabled opens the
                                // fingerprint dialog and logs "1"; otherwise the phone dialog
                                // opens and "2" is logged.
                                val fingerprintOpened = SPUtils.get(
                                        this@WithdrawNewActivity,
                                        SPUtils.FINGERPRINT_WITHDRAW,
                                        false
                                )
                                if ((fingerprintOpened as Boolean)) {// fingerprint verification enabled
                                    showFingerprintDialog()
                                    //track
                                    StatisticsUtils.onEvent(this@WithdrawNewActivity, StatisticsUtils.fingerprintEvent, "1")
                                } else {
                                    // fingerprint verification not enabled
                                    showBindPhoneDialog()
                                    StatisticsUtils.onEvent(this@WithdrawNewActivity,
                                            StatisticsUtils.fingerprintEvent, "2")
                                }
                            }
                        }
                    }
                } else if (result.code == 165) {// no alipay number
                    // After the user enters the number in the input dialog, confirmWithdraw runs
                    // again with the same selection and amount, repeating the whole confirm
                    // request.
                    val dialog = InputAlipayNumBottomDialog()
                    dialog.show(supportFragmentManager, "InputAlipayNumBottomDialog")
                    dialog.listener = object : BaseBottomDialogFragment.Listener {
                        override fun onAction() {
                            confirmWithdraw()
                        }
                    }
                } else {
                    // Any other status code is reported to statistics with the server message, and
                    // that message is shown to the user.
                    StatisticsUtils.onEvent(this@WithdrawNewActivity, StatisticsUtils.withdrawErrorEvent,
                            result.msg)
                    Toast.makeText(this@WithdrawNewActivity, result.msg, Toast.LENGTH_SHORT).show()
                }

            }

            override fun onFailure(statusCode: Int) {
                // Failure at the HTTP level reports the status code both to statistics and in the
                // toast.
                StatisticsUtils.onEvent(this@WithdrawNewActivity,
                        StatisticsUtils.withdrawErrorEvent, "statusCode$statusCode")
                Toast.makeText(this@WithdrawNewActivity, "withdraw error code " + statusCode, Toast.LENGTH_SHORT).show()
                loadingDialog.dismissAllowingStateLoss()
            }

        }
        postWithdrawRequest("confirm", jsonCallback)
    }

    private fun showFingerprintDialog() {
        // The "from" and "title" arguments go to the fingerprint dialog, and its outcome is routed
        // to FingerprintCallback.
        val fm = supportFragmentManager
        val title = resources.getString(R.string.pls_verification_fingerprint)
        val dialog = FingerprintCenterDialogFragment()
        val args = Bundle()
        args.putString("from", "withdraw")
        args.putString("title", title)
        dialog.arguments = args
        dialog.show(fm, "FingerprintDialog")
        dialog.listener = FingerprintCallback()
    }

    fun showBindPhoneDialog() {
        val phone = AccountManager.instance.phone
        // Only an account with a phone number gets the dialog, and it receives the number already
        // masked by StringUtils. With an empty phone, nothing is shown.
        if (!TextUtils.isEmpty(phone)) {
            val maskPhone = StringUtils.hidePhoneXXXX(phone)
            val inputPhoneNumBottomDialog = InputPhoneNumBottomDialog()
            val args = Bundle()
            args.putString("phone", maskPhone)
            inputPhoneNumBottomDialog.arguments = args
            inputPhoneNumBottomDialog.show(supportFragmentManager, "InputPhoneNumDialogFragment")
        }
    }

    fun doWithdraw() {
        // Sends the real withdrawal with the same type and amount as the confirm step. On code 0
        // with data, it opens WithdrawResultActivity with the nickname and amount and closes this
        // screen. Any other code or a network failure shows a toast and moves to the error screen.
        val withdrawing = resources.getString(R.string.withdraw_ing)
        val loadingDialog = WithdrawLoadingDialogFragment.newLoadingInstance(withdrawing, supportFragmentManager)

        val jsonCallback = object : JsonCallback() {
            override fun onSuccess(obj: JSONObject?) {
                loadingDialog.dismissAllowingStateLoss()
                if (obj == null) return
                val jsonObject = obj.optJSONObject("status") ?: return
                val result = JsonStatusUtils.parserStatus(jsonObject)
                // Code 0 without a data object only dismisses the loading dialog, and the user
                // stays on this screen.
                if (result.code == 0) {
                    val data = obj.optJSONObject("data")
                    if (data != null) {
                        val nickName = data.optString("nick_name")
                        val cny = data.optString("cny")
                        val intent = Intent()
                        intent.putExtra("userName", nickName)
                        intent.putExtra("money", cny)
                        intent.setClass(this@WithdrawNewActivity, WithdrawResultActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    Toast.makeText(this@WithdrawNewActivity, result.msg, Toast.LENGTH_SHORT).show()
                    showWithdrawError()
                }
            }

            override fun onSuccess(array: JSONArray?) {

            }

            override fun onFailure(statusCode: Int) {
                Toast.makeText(this@WithdrawNewActivity, "confirmWithDraw error code $statusCode", Toast.LENGTH_SHORT).show()
                showWithdrawError()
            }
        }

        postWithdrawRequest("withdraw", jsonCallback)
    }

    /**
     * Shared by the confirm and withdraw steps, which differ only in the "action" field. The uid
     * goes into the query parameters; type and amount go into a form-encoded body.
     */
    private fun postWithdrawRequest(action: String, jsonCallback: JsonCallback) {
        var type = ""
        // The checks run in order and each later match overwrites the earlier one, so a true
        // wallet flag wins over wxpay, which wins over alipay. With no flag set, the type stays
        // empty.
        if (alipaySelected) {
            type = "alipay"
        }
        if (wxPaySelected) {
            type = "wxpay"
        }
        if (walletSelected) {
            type = "wallet"
        }
        // get params
        val uid = AccountManager.instance.uid
        // The amount is sent exactly as typed, under the "btc" key, with no trimming or
        // reformatting.
        val btc = numEdit.text.toString()

        //request
        val fullUrl = HttpApi.API_URL + "mobile/v2/doWithdraw"
        val params = HttpApi.getParams()
        params.put("uid", uid)

        val bodyForm = FormBody.Builder()
                .add("action", action)
                .add("type", type)
                .add("btc", btc)
                .build()

        HttpClient.instance.post(fullUrl, params, bodyForm, jsonCallback)
    }

    fun showWithdrawError() {
        // Replaces this screen with WithdrawErrorActivity, so going back does not return to the
        // form.
        val intent = Intent()
        intent.setClass(this, WithdrawErrorActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onStart() {
        super.onStart()
        StatisticsUtils.onPageStart(this)
    }

    private fun trimTrailingZeros(value: String): String {
        // Removes only trailing '0' characters, for example "1.500" becomes "1.5". A remaining
        // decimal point is kept.
        return value.trimEnd('0')
    }

    /**
     * Keeps the amount text well-formed and updates the balance label and the up/down selected
     * state after each edit. Calling numEdit.setText inside afterTextChanged runs the watcher
     * again with the new text.
     */
    private var textWatcher: TextWatcher = object : TextWatcher {
        @SuppressLint("SetTextI18n")
        override fun afterTextChanged(s: Editable?) {
            if (s == null) return
            val input = s.toString()
            // Empty input restores the grey balance label, highlights down and clears up.
            if (TextUtils.isEmpty(input)) {
                canWithdrawNumView.setTextColor(resources.getColor(R.color.color_9b9b9b))
                canWithdrawNumView.text = resources.getString(
                        R.string.can_withdraw_money) + ": " + BigDecimal(canWithdraw)

                // set down selected
                downView.isSelected = true
                // set up unselected
                upView.isSelected = false
            } else {
                // Until the balance and step have real values, any typed text is cleared. That
                // setText runs the watcher again through the empty-input branch.
                if (TextUtils.isEmpty(canWithdraw) || TextUtils.isEmpty(withdrawBase)) {
                    numEdit.setText("")
                } else {
                    // A lone "." becomes "0." and the cursor moves after it, so the text stays
                    // parseable.
                    if (s.toString().length == 1 && s.toString() == ".") {
                        numEdit.setText("0.")
                        numEdit.setSelection(2)
                    } else {
                        // more than one decimal point: restore the last valid input
                        val pointCount = countOccurrences(s.toString(), ".")
                        // Example: typing a point after "1.5" gives "1.5.", which has two points,
                        // so the text reverts to "1.5" with the cursor at the end.
                        if (pointCount > 1) {
                            numEdit.setText(lastValidInput)
                            numEdit.setSelection(lastValidInput.length)
                        } else {
                            // Text with at most one point is stored as the new fallback before it
                            // is compared as a number.
                            lastValidInput = s.toString()
                            // An amount above the balance turns the label red with a warning.
                            // Otherwise the grey label is rewritten only if it no longer shows the
                            // balance, which avoids resetting it on every keystroke.
                            if (BigDecimal(input).compareTo(BigDecimal(canWithdraw)) == 1) {
                                canWithdrawNumView.setTextColor(resources.getColor(R.color.ff0000))
                                canWithdrawNumView.text = resources.getString(R.string.input_money_cannot_withdraw)
                            } else {
                                canWithdrawNumView.setTextColor(resources.getColor(R.color.color_9b9b9b))
                                val canWithdrawStr = canWithdrawNumView.text
                                val toPlainString = BigDecimal(canWithdraw).toPlainString()
                                if (!canWithdrawStr.contains(toPlainString)) {
                                    canWithdrawNumView.text = resources.getString(
                                            R.string.can_withdraw_money) + ": " + BigDecimal(canWithdraw)
                                }
                            }

                            // The branches below are checked in order, and the first match sets
                            // the selected state of up and down. Both are selected when input,
                            // balance and step are equal, or when balance minus step is below the
                            // step. Example for that second case: step 10, balance 15 gives 5 <
                            // 10.
                            if (BigDecimal(input).compareTo(BigDecimal(withdrawBase)) == 0 &&
                                    BigDecimal(canWithdraw).compareTo(BigDecimal(withdrawBase)) == 0) {

                                downView.isSelected = true
                                upView.isSelected = true

                            } else if (BigDecimal(canWithdraw).compareTo(BigDecimal(withdrawBase)) == 0
                                    && BigDecimal(canWithdraw).compareTo(BigDecimal(input)) == 0) {//可提现的和input相等

                                downView.isSelected = true
                                upView.isSelected = true

                            } else if (BigDecimal(canWithdraw).subtract(BigDecimal(withdrawBase))
                                            .compareTo(BigDecimal(withdrawBase)) == -1) {

                                downView.isSelected = true
                                upView.isSelected = true

                            } else if (BigDecimal(canWithdraw).subtract(BigDecimal(input))
                                            .compareTo(BigDecimal(withdrawBase)) == -1) {//加有限

                                // set down unselected
                                downView.isSelected = false
                                // set up selected
                                upView.isSelected = true

                            } else if (BigDecimal(input).subtract(BigDecimal(withdrawBase))
                                            .compareTo(BigDecimal(withdrawBase)) == -1) {

                                // set down selected
                                downView.isSelected = true
                                // set up unselected
                                upView.isSelected = false

                            } else if (BigDecimal(canWithdraw).subtract(BigDecimal(input))
                                            .compareTo(BigDecimal(withdrawBase)) == -1) {

                                // set up selected
                                upView.isSelected = true
                                // set down unselected
                                downView.isSelected = false

                            } else {
                                // Neither limit is near, so both buttons are left unselected.
                                downView.isSelected = false
                                upView.isSelected = false
                            }
                        }
                    }
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Binding result for alipay. On success it shows the id next to the name and sets the row tag
     * to true, so later clicks select the row instead of prompting again. It then selects alipay
     * and re-checks the button threshold.
     */
    inner class BindAlipayCallback : BindingListener {


        override fun onBound(alipayId: String) {
            alipayNameView.append("($alipayId)")

            alipayLayout.tag = true
            updatePaySelection(true, false, false)
        }

        override fun onFailed() {
            val tip = resources.getString(R.string.bind_alipay_failure)
            WithdrawLoadingDialogFragment.newInfoInstance(tip, supportFragmentManager)
        }
    }

    /**
     * Binding result for WeChat pay. Both outcomes clear bindController, so onResume stops binding
     * it again.
     */
    inner class BindWxPayCallback : BindingListener {
        override fun onBound(wxName: String) {
            wxPayNameView.append("($wxName)")
            wxPayLayout.tag = true
            updatePaySelection(false, true, false)

            //clear the controller when done
            clearBindController()
        }

        override fun onFailed() {
            val tip = resources.getString(R.string.bind_alipay_failure)
            WithdrawLoadingDialogFragment.newInfoInstance(tip, supportFragmentManager)

            //clear the controller when done
            clearBindController()
        }
    }

    /**
     * Binding result for the wallet. The address is masked by StringUtils before it is shown, and
     * a failed binding leaves the screen as it was.
     */
    private inner class BindBtcWalletCallback : BindingListener {
        override fun onBound(walletAccount: String) {
            walletNameView.append("(" + StringUtils.maskAccount(walletAccount) + ")")

            walletLayout.tag = true
            updatePaySelection(false, false, true)
        }

        override fun onFailed() {

        }
    }

    private inner class WithdrawInfoCallback : JsonCallback() {
        /**
         * Handles the showWithdraw reply. A status other than 0 shows the error state. On code 0,
         * it stores the server values in the activity fields, fills the account rows and notices,
         * picks an initial amount and preselects a bound account.
         */
        override fun onSuccess(response: JSONObject?) {
            if (response == null) return
            val jsonObject = response.optJSONObject("status") ?: return
            val result = JsonStatusUtils.parserStatus(jsonObject)
            if (result.code == 0) {

                val data = response.optJSONObject("data")
                if (data != null) {
                    //data
                    val canWithdraw = data.optString("canWithdraw")
                    val cannotWithdraw = data.optString("cannotWithdraw")
                    val unit = data.optString("unit")
                    val withdrawLimit = data.optString("withdrawBase")
                    val cnyDoorSill = data.optString("cny_doorsill")
                    val coinDoorSill = data.optString("coin_doorsill")
                    // The fields are assigned before numEdit.setText below, because that call runs
                    // the text watcher, which reads canWithdraw and withdrawBase.
                    this@WithdrawNewActivity.cnyDoorSill = cnyDoorSill
                    this@WithdrawNewActivity.coinDoorSill = coinDoorSill
                    this@WithdrawNewActivity.canWithdraw = canWithdraw
                    this@WithdrawNewActivity.withdrawBase = withdrawLimit

                    // aliPay info
                    var alipayBind = false
                    var alipayName = ""
                    var alipayDesc = ""
                    val aliPayInfo = data.optJSONObject("aliPayInfo")
                    // A missing info object hides the row. Its tag is never set, so onClick
                    // ignores it.
                    if (aliPayInfo != null) {
                        alipayBind = aliPayInfo.optString("is_binding") == "yes"
                        alipayName = aliPayInfo.optString("nick_name")
                        alipayDesc = aliPayInfo.optString("desc")
                    } else {
                        //no data
                        alipayLayout.visibility = View.GONE
                    }

                    // wx info
                    var wxPayBind = false
                    var wxPayName = ""
                    var wxPayDesc = ""
                    val wxPayInfo = data.optJSONObject("wxPayInfo")
                    if (wxPayInfo != null) {
                        wxPayBind = wxPayInfo.optString("is_binding") == "yes"
                        wxPayName = wxPayInfo.optString("nick_name")
                        wxPayDesc = wxPayInfo.optString("desc")
                    } else {
                        wxPayLayout.visibility = View.GONE
                    }

                    // wallet info
                    var walletBind = false
                    var walletName = ""
                    var walletDesc = ""
                    val walletInfo = data.optJSONObject("walletInfo")
                    if (walletInfo != null) {
                        walletBind = walletInfo.optString("is_binding") == "yes"
                        walletName = walletInfo.optString("nick_name")
                        walletDesc = walletInfo.optString("desc")
                    } else {
                        walletLayout.visibility = View.GONE
                    }

                    val noticeArray = data.optJSONArray("notice")
                    val noticeSb = StringBuffer()
                    // Each notice entry becomes one line, and every line, including the last, ends
                    // with a newline.
                    if (noticeArray != null && noticeArray.length() > 0) {
                        val len = noticeArray.length()
                        for (i in 0 until len) {
                            noticeSb.append(noticeArray.optString(i)).append("\n")
                        }
                    }

                    val needKnowNotice = noticeSb.toString()

                    // These append to whatever text the layout already holds, so the unit and
                    // balance are added after the existing labels.
                    withdrawTypeView.append("($unit)")
                    canWithdrawNumView.append(": $canWithdraw")
                    // Initial amount: a balance below the alipay/WeChat threshold prefills the
                    // balance itself; otherwise one step is prefilled. Example: balance "5" with
                    // threshold "10" prefills "5", and balance "50" prefills the step.
                    if (!TextUtils.isEmpty(cnyDoorSill) &&
                            (BigDecimal(canWithdraw).compareTo(BigDecimal(cnyDoorSill))) == -1) {
                        numEdit.setText(canWithdraw)
                    } else {
                        numEdit.setText(withdrawLimit)
                    }
                    withdrawHintView.text = cannotWithdraw
                    if (TextUtils.isEmpty(cannotWithdraw)) {
                        withdrawHintView.visibility = View.GONE
                    }
                    if (alipayBind) {
                        alipayNameView.append("($alipayName)")
                    }
                    alipayHintView.text = alipayDesc
                    // The Boolean tag stored here is what onClick checks for this row.
                    alipayLayout.tag = alipayBind

                    if (wxPayBind) {
                        this@WithdrawNewActivity.wxPayNameView
                                .append("($wxPayName)")
                    }
                    wxPayHintView.text = wxPayDesc
                    wxPayLayout.tag = wxPayBind

                    if (walletBind) {
                        walletNameView
                                .append("(" + StringUtils.maskAccount(walletName) + ")")
                    }
                    walletHintView.text = walletDesc
                    walletLayout.tag = walletBind

                    withdrawNeedKnowView.text = needKnowNotice
                    // The first bound account is preselected, in the order alipay, WeChat pay,
                    // wallet. With none bound, nothing is selected and the button keeps its layout
                    // state.
                    if (alipayBind) {// let user select bind alipay
                        updatePaySelection(true, false, false)
                    } else if (wxPayBind) {
                        updatePaySelection(false, true, false)
                    } else if (walletBind) {
                        updatePaySelection(false, false, true)
                    }
                }

                // Reached on code 0 even when the data object is missing, so the content is then
                // shown unfilled.
                loadingErrorLayout.showData()
            } else {
                loadingErrorLayout.showError()
            }
        }

        override fun onSuccess(array: JSONArray?) {


        }

        override fun onFailure(statusCode: Int) {
            // A network failure shows the same error state as a non-zero status.
            loadingErrorLayout.showError()
        }
    }

    private inner class FingerprintCallback : FingerprintDialogListener {
        /**
         * A confirmed fingerprint leads to the phone dialog, and cancelling does nothing.
         */
        override fun onConfirmed() {
            showBindPhoneDialog()
        }

        override fun onCancelled() {

        }

        override fun onFailed() {
            doWithdraw()
        }
    }

    companion object {

        /**
         * Counts the regex matches of [findStr] in [str] that equal [findStr] itself.
         */
        @JvmStatic
        fun countOccurrences(str: String, findStr: String): Int {
            var count = 0
            // findStr is compiled as a regex, so "." matches any character, and the equality check
            // keeps only literal dots. Example: "1.2.3" gives five matches, two of which equal
            // ".", so the result is 2.
            val matcher = Pattern.compile(findStr).matcher(str)
            while (matcher.find()) {
                if (matcher.group() == findStr) {
                    count++
                }
            }
            return count
        }
    }
}
