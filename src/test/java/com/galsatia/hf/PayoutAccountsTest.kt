package com.galsatia.hf

import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.IdCardActivity
import com.galsatia.hf.activity.WithdrawErrorActivity
import com.galsatia.hf.activity.WithdrawNewActivity
import com.galsatia.hf.activity.WithdrawResultActivity
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** What the tests of issue 6's screens share: a signed-in seed user, the server's state, WeChat. */
abstract class AccountScreensTest : AppTest() {

    fun signIn(uid: String, phone: String) {
        val app = RuntimeEnvironment.getApplication()
        SPUtils[app, SPUtils.UID] = uid
        SPUtils[app, SPUtils.TOKEN] = "tok-$uid"
        AccountManager.instance.uid = uid
        AccountManager.instance.phone = phone
    }

    /** Asks the stand-in server directly, to check its state. */
    fun server(path: String, query: String): JSONObject =
            JSONObject(URL(StubServer.start().apiUrl() + path + "?" + query).readText())

    fun boundAccounts(uid: String): Map<String, JSONObject> {
        val rows = server("mobile/accountBindInfo", "uid=$uid").getJSONArray("data")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString("type") }
    }

    fun FragmentActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun FragmentActivity.dialog(tag: String): DialogFragment? =
            supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun DialogFragment.text(id: Int): String = view!!.findViewById<TextView>(id).text.toString()

    /** Runs settle() until [done] holds: for work on a thread of its own (AlipayBinder). */
    /**
     * Plays the WeChat app, a host absent here, and no more than its part: installs its package
     * (with the signature the WeChat SDK checks) and answers the sign-in request the app sent it
     * by starting the app's wxapi entry, as WeChat does.
     */
    object WeChatHost {
        private const val PACKAGE = "com.tencent.mm"

        fun install() {
            val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            field.isAccessible = true
            val info = PackageInfo()
            info.packageName = PACKAGE
            info.signatures = arrayOf(Signature(field.get(null) as String))
            info.applicationInfo = ApplicationInfo().also { it.packageName = PACKAGE }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        }

        fun answerSignIn(code: String) {
            val app = RuntimeEnvironment.getApplication()
            val request = shadowOf(app).nextStartedActivity
            assertEquals(PACKAGE, request.component!!.packageName)
            val resp = SendAuth.Resp()
            resp.code = code
            resp.state = SendAuth.Req(request.extras).state
            val bundle = Bundle()
            resp.toBundle(bundle)
            bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
            val args = MMessageActV2.Args()
            args.targetPkgName = app.packageName
            args.content = "weixin://sendresp"
            args.bundle = bundle
            MMessageActV2.send(object : ContextWrapper(app) {
                override fun getPackageName() = PACKAGE
            }, args)
            val answer = shadowOf(app).nextStartedActivity
            assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
            assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup().get().isFinishing)
        }
    }
}

class PayoutAccountsTest : AccountScreensTest() {

    private fun openWithdraw() = Robolectric.buildActivity(WithdrawNewActivity::class.java).setup().also { settle() }

    @Test
    fun realNameCheckValidatesThenCertifiesAndOpensWithdraw() {
        signIn("10001", "13800000001")
        val activity = Robolectric.buildActivity(IdCardActivity::class.java).setup().get()
        fun submit(name: String, number: String) {
            activity.findViewById<EditText>(R.id.name_edit).setText(name)
            activity.findViewById<EditText>(R.id.num_edit).setText(number)
            activity.findViewById<View>(R.id.submit).performClick()
            settle()
        }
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
        StubServer.start().stop()
        submit("张三", "11010519491231002x")
        assertEquals(activity.getString(R.string.bind_idcard_error), ShadowToast.getTextOfLatestToast())
        StubServer.start()
        submit("张三", "11010519491231002x")
        assertEquals(activity.getString(R.string.certification_success), ShadowToast.getTextOfLatestToast())
        assertEquals(WithdrawNewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("yes", server("dashboard", "uid=10001").getJSONObject("data").getString("idcard"))
    }

    @Test
    fun withdrawPageShowsServerValuesAndStepsTheAmount() {
        signIn("10001", "13800000001")
        val activity = openWithdraw().get()
        val amount = activity.findViewById<EditText>(R.id.num_edit)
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
        fun tap(id: Int): String {
            activity.findViewById<View>(id).performClick()
            return amount.text.toString()
        }
        assertEquals("0.002", tap(R.id.up))
        assertEquals("0.001", tap(R.id.down))
        assertEquals("0.001", tap(R.id.down))
        assertEquals("0.0123456", tap(R.id.all_withdraw))
        assertEquals("0.0123456", tap(R.id.up))
        amount.setText("0.02")
        assertEquals(activity.getString(R.string.input_money_cannot_withdraw), activity.text(R.id.can_withdraw_num))

        StubServer.start().stop()
        val failed = openWithdraw().get()
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(View.GONE, failed.findViewById<View>(R.id.content_layout).visibility)
    }

    @Test
    fun unboundAlipayRowBindsThroughAlipay() {
        signIn("10001", "13800000001")
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        val activity = openWithdraw().get()
        activity.findViewById<View>(R.id.withdraw).performClick()
        assertEquals(activity.getString(R.string.pls_select_account), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.alipay_layout).performClick()
        settle()
        val tip = activity.dialog("BindAccountDialogFragment")!!
        assertEquals(activity.getString(R.string.pls_bind_account, activity.getString(R.string.alipay)), tip.text(R.id.bind_title))
        tip.view!!.findViewById<View>(R.id.bind).performClick()
        settleUntil { activity.findViewById<View>(R.id.alipay_layout).tag == true }
        val nick = boundAccounts("10001").getValue("alipay").getString("nick_name")
        assertTrue(nick.startsWith("支付宝用户"))
        assertEquals(activity.getString(R.string.alipay) + "($nick)", activity.text(R.id.alipay_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alipay_check_icon).visibility)
    }

    @Test
    fun weChatRowNeedsWeChatThenBindsWithItsAnswer() {
        signIn("10001", "13800000001")
        val controller = openWithdraw()
        val activity = controller.get()
        activity.findViewById<View>(R.id.wx_layout).performClick()
        settle()
        assertEquals(activity.getString(R.string.pls_install_wx), ShadowToast.getTextOfLatestToast())
        assertNull(activity.dialog("BindAccountDialogFragment"))

        WeChatHost.install()
        activity.findViewById<View>(R.id.wx_layout).performClick()
        settle()
        activity.dialog("BindAccountDialogFragment")!!.view!!.findViewById<View>(R.id.bind).performClick()
        settle()
        WeChatHost.answerSignIn("wxcode-4711")
        controller.pause().resume()
        settle()
        assertEquals(activity.getString(R.string.wechat) + "(微信用户4711)", activity.text(R.id.wxpay_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wxpay_check_icon).visibility)
        assertEquals("微信用户4711", boundAccounts("10001").getValue("weixin").getString("nick_name"))
    }

    @Test
    fun walletRowBindsAnAddressAndTheButtonFollowsEachThreshold() {
        signIn("10002", "13900000002")
        val activity = openWithdraw().get()
        activity.findViewById<View>(R.id.wallet_layout).performClick()
        settle()
        val dialog = activity.dialog("InputBtcWalletAddressBottomDialog")!!
        val address = dialog.view!!.findViewById<EditText>(R.id.wallet_account)
        val commit = dialog.view!!.findViewById<TextView>(R.id.commit)
        val label = commit.text.toString()
        address.setText("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN3")
        commit.performClick()
        assertEquals(activity.getString(R.string.wallet_address_is_error), dialog.text(R.id.hint_text))
        // mended: after a failed request the button kept "verifying"
        StubServer.start().stop()
        address.setText("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2")
        commit.performClick()
        assertEquals(activity.getString(R.string.verification_ing), commit.text.toString())
        settle()
        assertEquals(label, commit.text.toString())
        assertTrue(commit.isClickable)
        StubServer.start()
        commit.performClick()
        settle()
        assertFalse(dialog.isAdded)
        assertEquals("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", boundAccounts("10002").getValue("wallet").getString("nick_name"))
        assertTrue(activity.text(R.id.wallet_name).endsWith(")"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wallet_check_icon).visibility)
        // balance 0.0038: below the coin threshold 0.005, above the CNY one 0.002
        assertEquals(activity.getString(R.string.coin_door_sill, "0.005"), activity.text(R.id.withdraw))
        assertFalse(activity.findViewById<View>(R.id.withdraw).isClickable)
        activity.findViewById<View>(R.id.alipay_layout).performClick()
        assertEquals(activity.getString(R.string.extract), activity.text(R.id.withdraw))
        assertTrue(activity.findViewById<View>(R.id.withdraw).isClickable)
    }

    @Test
    fun confirmShowsSummaryAndSmsCodeWithdraws() {
        signIn("10001", "13800000001")
        val activity = openWithdraw().get()
        activity.findViewById<View>(R.id.up).performClick()
        activity.findViewById<View>(R.id.withdraw).performClick()
        settle()
        val summary = activity.dialog("WithdrawDialogFragment")!!
        assertEquals("提现到支付宝", summary.text(R.id.withdraw_title))
        assertEquals("≈813.60元", summary.text(R.id.withdraw_real_cny))
        assertEquals("0.0002 BTC", summary.text(R.id.withdraw_server_cny))
        assertEquals("手续费从提现金额中扣除", summary.text(R.id.withdraw_hint))
        summary.view!!.findViewById<View>(R.id.go_withdraw).performClick()
        settle()
        val sms = activity.dialog("InputPhoneNumDialogFragment")!!
        assertEquals("138XXXX0001", sms.text(R.id.phone_num))
        val code = StubServer.start().lastSms()!!
        assertEquals("13800000001", code.phone)
        val input = sms.view!!.findViewById<EditText>(R.id.edit_num)
        input.setText(if (code.code == "0000") "1111" else "0000")
        settle()
        assertEquals("验证码错误", sms.text(R.id.resend_msg))
        assertEquals(View.VISIBLE, sms.view!!.findViewById<View>(R.id.resend_layout).visibility)
        input.setText(code.code)
        settle()
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(WithdrawResultActivity::class.java.name, result.component!!.className)
        assertEquals("小王", result.getStringExtra("userName"))
        assertEquals("813.60", result.getStringExtra("money"))
        assertEquals("0.0103456", server("mobile/v2/showWithdraw", "uid=10001").getJSONObject("data").getString("canWithdraw"))
    }

    @Test
    fun alipayWithoutAccountNumberAsksForItThenConfirmsAgain() {
        signIn("10002", "13900000002")
        val activity = openWithdraw().get()
        activity.findViewById<View>(R.id.up).performClick()
        activity.findViewById<View>(R.id.withdraw).performClick()
        settle()
        assertNull(activity.dialog("WithdrawDialogFragment"))
        val dialog = activity.dialog("InputAlipayNumBottomDialog")!!
        val number = dialog.view!!.findViewById<EditText>(R.id.alipay_account)
        val commit = dialog.view!!.findViewById<TextView>(R.id.commit)
        val label = commit.text.toString()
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
        StubServer.start()
        commit.performClick()
        settle()
        assertFalse(dialog.isAdded)
        assertEquals("提现到支付宝", activity.dialog("WithdrawDialogFragment")!!.text(R.id.withdraw_title))
    }

    @Test
    fun fingerprintWithdrawsAndSmsIsTheFallback() {
        signIn("10001", "13800000001")
        val app = RuntimeEnvironment.getApplication()
        SPUtils[app, SPUtils.FINGERPRINT_WITHDRAW] = true
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        fun confirm(activity: WithdrawNewActivity): DialogFragment {
            activity.findViewById<View>(R.id.up).performClick()
            activity.findViewById<View>(R.id.withdraw).performClick()
            settle()
            activity.dialog("WithdrawDialogFragment")!!.view!!.findViewById<View>(R.id.go_withdraw).performClick()
            settle()
            return activity.dialog("FingerprintDialog")!!
        }
        val first = openWithdraw().get()
        confirm(first)
        fingerprints.authenticationSucceeds()
        settle()
        assertEquals(WithdrawResultActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // no finger enrolled: the dialog offers the SMS withdrawal; the server then refuses an
        // amount above the balance
        fingerprints.setDefaultFingerprints(0)
        val second = openWithdraw().get()
        val prompt = confirm(second)
        val sms = prompt.view!!.findViewById<TextView>(R.id.yes_button)
        assertEquals(second.getString(R.string.sms_withdraw), sms.text.toString())
        sms.performClick()
        settle()
        second.findViewById<EditText>(R.id.num_edit).setText("0.02")
        val input = second.dialog("InputPhoneNumDialogFragment")!!.view!!.findViewById<EditText>(R.id.edit_num)
        input.setText(StubServer.start().lastSmsCode())
        settle()
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
        assertEquals(WithdrawErrorActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
