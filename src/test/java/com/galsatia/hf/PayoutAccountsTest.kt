/*
 * Exercises the real-name check, the withdraw page with its Alipay, WeChat and wallet rows, and
 * the withdrawal confirmation, each against StubServer after signIn(). Tests drive views by id,
 * call settle() after any action that sends a request, and check texts, visibility, toasts and the
 * activity opened next. They also check what the server reports afterwards through server(...) or
 * boundAccounts(). Stopping StubServer and starting it again makes a request fail partway through
 * a test, and signIn with another uid or token selects a different account state.
 */
package com.galsatia.hf

import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.activity.IdCardActivity
import com.galsatia.hf.activity.WithdrawErrorActivity
import com.galsatia.hf.activity.WithdrawNewActivity
import com.galsatia.hf.activity.WithdrawResultActivity
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Issue 6, jobs 1-4: the real-name check, the withdraw page, its payout accounts and the withdrawal. */
class PayoutAccountsTest : AppTest() {

    /**
     * Each call launches a new WithdrawNewActivity, so what it shows reflects the server's state
     * at that moment.
     */
    private fun openWithdraw() = launch(WithdrawNewActivity::class)

    @Test
    fun realNameCheckValidatesThenCertifiesAndOpensWithdraw() {
        signIn()
        val activity = launch(IdCardActivity::class)
        // Fills both fields, submits and settles; the same activity is used for every attempt, so
        // bind_error holds the latest message.
        fun submit(name: String, number: String) {
            activity.findViewById<EditText>(R.id.name_edit).setText(name)
            activity.findViewById<EditText>(R.id.num_edit).setText(number)
            activity.findViewById<View>(R.id.submit).performClick()
            settle()
        }
        // A one-character name fails the name check, and a 16-digit number or one ending in '|'
        // fails the number check; none of these gets a toast.
        submit("张", "11010519491231002X")
        assertEquals(activity.getString(R.string.name_info_error), activity.text(R.id.bind_error))
        submit("张三", "1101051949123100")
        assertEquals(activity.getString(R.string.idcard_info_error), activity.text(R.id.bind_error))
        // mended: the character class [\d|x] also took a '|'
        submit("张三", "11010519491231002|")
        assertEquals(activity.getString(R.string.idcard_info_error), activity.text(R.id.bind_error))
        assertNull(ShadowToast.getTextOfLatestToast())
        // a well-formed number with a wrong check digit: the server's message
        submit("张三", "110105194912310021")
        assertEquals("身份证号码有误", activity.text(R.id.bind_error))
        assertEquals("身份证号码有误", ShadowToast.getTextOfLatestToast())
        // With the server down the bind fails with the bind_idcard_error toast; once the server is
        // back, the same number with a lower-case x is accepted.
        StubServer.start().stop()
        submit("张三", "11010519491231002x")
        assertEquals(activity.getString(R.string.bind_idcard_error), ShadowToast.getTextOfLatestToast())
        StubServer.start()
        submit("张三", "11010519491231002x")
        assertEquals(activity.getString(R.string.certification_success), ShadowToast.getTextOfLatestToast())
        // Success opens the withdraw page and finishes the check page, and the dashboard then
        // reports idcard as yes.
        activity.opened(WithdrawNewActivity::class)
        assertTrue(activity.isFinishing)
        assertEquals("yes", server("dashboard").getJSONObject("data").getString("idcard"))
    }

    @Test
    fun withdrawPageShowsServerValuesAndStepsTheAmount() {
        signIn()
        val activity = openWithdraw()
        val amount = activity.findViewById<EditText>(R.id.num_edit)
        // The starting values come from the server: the BTC type, a balance of 0.0123456 and a
        // starting amount of 0.001.
        assertTrue(activity.text(R.id.withdraw_type).endsWith("(BTC)"))
        assertTrue(activity.text(R.id.can_withdraw_num).endsWith(": 0.0123456"))
        assertEquals("0.001", amount.text.toString())
        assertEquals(activity.getString(R.string.alipay) + "(小王)", activity.text(R.id.alipay_name))
        assertEquals("提现到支付宝，24 小时内到账", activity.text(R.id.alipay_hint))
        assertEquals(activity.getString(R.string.wechat), activity.text(R.id.wxpay_name))
        assertTrue(activity.text(R.id.wallet_hint).contains("0.005 BTC"))
        assertEquals("每日 10:00 前的提现当天到账\n提现手续费从提现金额中扣除\n", activity.text(R.id.withdraw_need_know))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alipay_check_icon).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.wxpay_check_icon).visibility)
        assertEquals(activity.getString(R.string.extract), activity.text(R.id.withdraw))
        // Taps a control and returns the amount field's text afterwards.
        fun tap(id: Int): String {
            activity.findViewById<View>(id).performClick()
            return amount.text.toString()
        }
        // The amount steps by 0.001 and does not go below 0.001; all_withdraw sets the whole
        // balance, and up then stays at 0.0123456, so the balance caps the amount.
        assertEquals("0.002", tap(R.id.up))
        assertEquals("0.001", tap(R.id.down))
        assertEquals("0.001", tap(R.id.down))
        assertEquals("0.0123456", tap(R.id.all_withdraw))
        assertEquals("0.0123456", tap(R.id.up))
        // An amount above the balance replaces the balance line with the
        // input_money_cannot_withdraw text.
        amount.setText("0.02")
        assertEquals(activity.getString(R.string.input_money_cannot_withdraw), activity.text(R.id.can_withdraw_num))
        // the whole balance withdrawn: below the CNY threshold, a BTC amount
        server("mobile/withdraw")
        // A fresh page opened after the withdraw call labels its button with the BTC minimum,
        // 0.002.
        assertEquals("Minimum withdrawal 0.002", openWithdraw().text(R.id.withdraw))

        // Opening with the server down shows the error layout and hides the content.
        StubServer.start().stop()
        val failed = openWithdraw()
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(View.GONE, failed.findViewById<View>(R.id.content_layout).visibility)
    }

    @Test
    fun withdrawPageTakesNoCnyThresholdAndShowsARefusal() {
        signIn()
        // mended: an empty CNY threshold crashed the selection of the bound Alipay row
        StubServer.start().setWithdrawRule("cny_doorsill", "")
        // The bound Alipay row is still selected and the button still reads extract.
        val activity = openWithdraw()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alipay_check_icon).visibility)
        assertEquals(activity.getString(R.string.extract), activity.text(R.id.withdraw))
        // mended: a refused request (a login the server no longer takes) kept the loading view
        signIn(token = "tok-expired")
        // The refused reply ends on the error layout, with the loading layout gone.
        val refused = openWithdraw()
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(View.GONE, refused.findViewById<View>(R.id.loading_layout).visibility)
    }

    @Test
    fun unboundAlipayRowBindsThroughAlipay() {
        signIn()
        // Alipay is unbound on the server first, so no account is chosen and pressing withdraw
        // only toasts pls_select_account.
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        val activity = openWithdraw()
        activity.findViewById<View>(R.id.withdraw).performClick()
        assertEquals(activity.getString(R.string.pls_select_account), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.alipay_layout).performClick()
        settle()
        // Tapping the unbound row opens BindAccountDialogFragment with Alipay named in its title,
        // and its bind button starts the binding.
        val tip = activity.fragment("BindAccountDialogFragment")!!
        assertEquals(activity.getString(R.string.pls_bind_account, activity.getString(R.string.alipay)), tip.text(R.id.bind_title))
        tip.view!!.findViewById<View>(R.id.bind).performClick()
        // Binding completes asynchronously; the test settles until the row's tag turns true and
        // then reads the nickname the server stored.
        settleUntil { activity.findViewById<View>(R.id.alipay_layout).tag == true }
        val nick = boundAccounts().getValue("alipay").getString("nick_name")
        assertTrue(nick.startsWith("支付宝用户"))
        assertEquals(activity.getString(R.string.alipay) + "($nick)", activity.text(R.id.alipay_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alipay_check_icon).visibility)
    }

    @Test
    fun weChatRowNeedsWeChatThenBindsWithItsAnswer() {
        signIn()
        // The activity is built through a controller so that it can be paused and resumed after
        // WeChat answers.
        val controller = Robolectric.buildActivity(WithdrawNewActivity::class.java).setup()
        val activity = controller.get()
        settle()
        activity.findViewById<View>(R.id.wx_layout).performClick()
        settle()
        // Without WeChat installed, the row only toasts pls_install_wx and no bind dialog is
        // added.
        assertEquals(activity.getString(R.string.pls_install_wx), ShadowToast.getTextOfLatestToast())
        assertNull(activity.fragment("BindAccountDialogFragment"))

        WeChatHost.install()
        activity.findViewById<View>(R.id.wx_layout).performClick()
        settle()
        activity.fragment("BindAccountDialogFragment")!!.view!!.findViewById<View>(R.id.bind).performClick()
        settle()
        // The WeChat sign-in answer is picked up on resume, so pause and resume follow it; the
        // nickname 微信用户4711 then shows in the row and on the server.
        WeChatHost.answerSignIn("wxcode-4711")
        controller.pause().resume()
        settle()
        assertEquals(activity.getString(R.string.wechat) + "(微信用户4711)", activity.text(R.id.wxpay_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wxpay_check_icon).visibility)
        assertEquals("微信用户4711", boundAccounts().getValue("weixin").getString("nick_name"))
    }

    @Test
    fun walletRowBindsAnAddressAndTheButtonFollowsEachThreshold() {
        signIn("10002")
        val activity = openWithdraw()
        activity.findViewById<View>(R.id.wallet_layout).performClick()
        settle()
        val dialog = activity.fragment("InputBtcWalletAddressBottomDialog")!!
        val address = dialog.view!!.findViewById<EditText>(R.id.wallet_account)
        val commit = dialog.view!!.findViewById<TextView>(R.id.commit)
        val label = commit.text.toString()
        // This address is refused by the dialog with no settle() in between, and the hint shows
        // wallet_address_is_error.
        address.setText("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN3")
        commit.performClick()
        assertEquals(activity.getString(R.string.wallet_address_is_error), dialog.text(R.id.hint_text))
        // mended: after a failed request the button kept "verifying"
        StubServer.start().stop()
        address.setText("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2")
        commit.performClick()
        // The button reads verification_ing while the request runs; after the failure it gets its
        // first label back, is clickable again, and the hint shows bind_alipay_failure.
        assertEquals(activity.getString(R.string.verification_ing), commit.text.toString())
        settle()
        assertEquals(label, commit.text.toString())
        assertTrue(commit.isClickable)
        assertEquals(activity.getString(R.string.bind_alipay_failure), dialog.text(R.id.hint_text))
        StubServer.start()
        // With the server back, the same address binds, the dialog is removed, and the server
        // stores the address as the wallet's nick_name.
        commit.performClick()
        settle()
        assertFalse(dialog.isAdded)
        assertEquals("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", boundAccounts("10002").getValue("wallet").getString("nick_name"))
        assertTrue(activity.text(R.id.wallet_name).endsWith(")"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wallet_check_icon).visibility)
        // balance 0.0038: below the coin threshold 0.005, above the CNY one 0.002
        assertEquals(activity.getString(R.string.coin_door_sill, "0.005"), activity.text(R.id.withdraw))
        // Below the coin threshold the button is disabled; choosing Alipay applies the CNY
        // threshold instead, so the button reads extract and is clickable again.
        assertFalse(activity.findViewById<View>(R.id.withdraw).isClickable)
        activity.findViewById<View>(R.id.alipay_layout).performClick()
        assertEquals(activity.getString(R.string.extract), activity.text(R.id.withdraw))
        assertTrue(activity.findViewById<View>(R.id.withdraw).isClickable)
    }

    @Test
    fun confirmShowsSummaryAndSmsCodeWithdraws() {
        signIn()
        val activity = openWithdraw()
        // One up step raises the amount from 0.001 to 0.002 before withdraw is pressed.
        activity.findViewById<View>(R.id.up).performClick()
        activity.findViewById<View>(R.id.withdraw).performClick()
        settle()
        val summary = activity.fragment("WithdrawDialogFragment")!!
        assertEquals("提现到支付宝", summary.text(R.id.withdraw_title))
        assertEquals("≈813.60元", summary.text(R.id.withdraw_real_cny))
        assertEquals("0.0002 BTC", summary.text(R.id.withdraw_server_cny))
        assertEquals("手续费从提现金额中扣除", summary.text(R.id.withdraw_hint))
        summary.view!!.findViewById<View>(R.id.go_withdraw).performClick()
        settle()
        val sms = activity.fragment("InputPhoneNumDialogFragment")!!
        assertEquals("138XXXX0001", sms.text(R.id.phone_num))
        // The code the server sent is read from its SMS record, and the wrong code is whichever of
        // 0000 and 1111 differs from it.
        val code = StubServer.start().lastSms()!!
        assertEquals("13800000001", code.phone)
        val input = sms.view!!.findViewById<EditText>(R.id.edit_num)
        input.setText(if (code.code == "0000") "1111" else "0000")
        settle()
        // A wrong code shows the server's message and the resend layout while the dialog stays
        // open.
        assertEquals("验证码错误", sms.text(R.id.resend_msg))
        assertEquals(View.VISIBLE, sms.view!!.findViewById<View>(R.id.resend_layout).visibility)
        // The right code withdraws without a further tap: the result page gets the name and
        // 813.60, and the balance falls from 0.0123456 to 0.0103456, a drop of 0.002.
        input.setText(code.code)
        settle()
        val result = activity.opened(WithdrawResultActivity::class)
        assertEquals("小王", result.getStringExtra("userName"))
        assertEquals("813.60", result.getStringExtra("money"))
        assertEquals("0.0103456", server("mobile/v2/showWithdraw").getJSONObject("data").getString("canWithdraw"))
    }

    @Test
    fun alipayWithoutAccountNumberAsksForItThenConfirmsAgain() {
        signIn("10002")
        val activity = openWithdraw()
        activity.findViewById<View>(R.id.up).performClick()
        activity.findViewById<View>(R.id.withdraw).performClick()
        settle()
        // For user 10002, withdraw opens InputAlipayNumBottomDialog instead of the summary.
        assertNull(activity.fragment("WithdrawDialogFragment"))
        val dialog = activity.fragment("InputAlipayNumBottomDialog")!!
        val number = dialog.view!!.findViewById<EditText>(R.id.alipay_account)
        val commit = dialog.view!!.findViewById<TextView>(R.id.commit)
        val label = commit.text.toString()
        // The dialog refuses meizi at once; then, with the server down, a valid email fails, which
        // restores the button's label and clickability.
        number.setText("meizi")
        commit.performClick()
        assertEquals(activity.getString(R.string.input_alipay_num_error), dialog.text(R.id.hint_text))
        // mended: after a failed request the button kept "verifying"
        StubServer.start().stop()
        number.setText("meizi@example.com")
        commit.performClick()
        settle()
        assertEquals(label, commit.text.toString())
        assertTrue(commit.isClickable)
        assertEquals(activity.getString(R.string.bind_alipay_failure), dialog.text(R.id.hint_text))
        StubServer.start()
        // Once the number is saved, the dialog closes and the summary opens for the same
        // withdrawal.
        commit.performClick()
        settle()
        assertFalse(dialog.isAdded)
        assertEquals("提现到支付宝", activity.fragment("WithdrawDialogFragment")!!.text(R.id.withdraw_title))
    }

    @Test
    fun fingerprintWithdrawsAndSmsIsTheFallback() {
        signIn()
        // The fingerprint setting and sensor(true, 1) are set before any page opens; confirm()
        // goes through the summary's go_withdraw button to FingerprintDialog.
        SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW] = true
        val fingerprints = sensor(true, 1)
        fun confirm(activity: WithdrawNewActivity): Fragment {
            activity.findViewById<View>(R.id.up).performClick()
            activity.findViewById<View>(R.id.withdraw).performClick()
            settle()
            activity.fragment("WithdrawDialogFragment")!!.view!!.findViewById<View>(R.id.go_withdraw).performClick()
            settle()
            return activity.fragment("FingerprintDialog")!!
        }
        val first = openWithdraw()
        confirm(first)
        // A successful fingerprint leads straight to the result page.
        fingerprints.authenticationSucceeds()
        settle()
        first.opened(WithdrawResultActivity::class)

        // no finger enrolled: the dialog offers the SMS withdrawal; the server then refuses an
        // amount above the balance
        fingerprints.setDefaultFingerprints(0)
        val second = openWithdraw()
        val prompt = confirm(second)
        val sms = prompt.view!!.findViewById<TextView>(R.id.yes_button)
        // With no finger enrolled, the prompt's yes button offers the SMS withdrawal and opens
        // InputPhoneNumDialogFragment.
        assertEquals(second.getString(R.string.sms_withdraw), sms.text.toString())
        sms.performClick()
        settle()
        // The amount is raised to 0.02 after the SMS dialog opens, so the server refuses it with
        // 余额不足 and the error page opens.
        second.findViewById<EditText>(R.id.num_edit).setText("0.02")
        val input = second.fragment("InputPhoneNumDialogFragment")!!.view!!.findViewById<EditText>(R.id.edit_num)
        input.setText(StubServer.start().lastSmsCode())
        settle()
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
        second.opened(WithdrawErrorActivity::class)
    }
}
