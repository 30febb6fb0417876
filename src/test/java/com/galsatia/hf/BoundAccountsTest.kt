/*
 * Exercises UnBindActivity and BindPhoneNumActivity. UnBindActivity lists the bound Alipay, WeChat
 * and wallet accounts; it unbinds a bound row after a confirm dialog and starts binding on an
 * unbound one. BindPhoneNumActivity ties a phone number to a WeChat code and then logs the user
 * in. `boundAccounts` reads the server's bind info to confirm each change. WeChat is played by
 * `WeChatHost`: `install` makes it appear installed, and `answerSignIn` delivers the answer
 * through the wxapi entry. The screen picks that answer up when it resumes.
 */
package com.galsatia.hf

import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.activity.BindPhoneNumActivity
import com.galsatia.hf.activity.UnBindActivity
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast

/** Issue 6, jobs 5 and 6: the bound accounts screen, and binding a phone to a WeChat sign-in. */
class BoundAccountsTest : AppTest() {

    @Test
    fun boundRowUnbindsAfterAskingAndUnboundAlipayRowBindsAgain() {
        signIn()
        // The seeded user 10001 has Alipay bound and neither WeChat nor a wallet.
        val activity = launch(UnBindActivity::class)
        assertEquals("小王", activity.text(R.id.alipay_username))
        // The bound account shows masked, with the middle four digits as asterisks.
        assertEquals("138****0001", activity.text(R.id.alipay_account))
        assertEquals(activity.getString(R.string.no_bind), activity.text(R.id.wechat_username))
        assertEquals(activity.getString(R.string.no_bind), activity.text(R.id.wallet_username))

        activity.findViewById<View>(R.id.alipay_layout).performClick()
        settle()
        // `single()` fails on no confirm dialog or on more than one.
        val ask = activity.supportFragmentManager.fragments.filterIsInstance<MessageDialogFragment>().single()
        assertEquals(activity.getString(R.string.whether_unbind, "138****0001"), ask.text(R.id.dialog_msg))
        ask.view!!.findViewById<View>(R.id.yes_button).performClick()
        settle()
        assertEquals(activity.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.no_bind), activity.text(R.id.alipay_username))
        // Unbinding keeps the server row and marks it "no" rather than removing it.
        assertEquals("no", boundAccounts().getValue("alipay").getString("is_binding"))

        activity.findViewById<View>(R.id.alipay_layout).performClick()
        // The row's tag becomes "alipay" once it is bound. The test waits on that, since the bind
        // takes several requests.
        settleUntil { activity.findViewById<View>(R.id.alipay_username).tag == "alipay" }
        assertTrue(activity.text(R.id.alipay_username).startsWith("支付宝用户"))
        assertEquals("yes", boundAccounts().getValue("alipay").getString("is_binding"))
    }

    @Test
    fun unboundWalletAndWeChatRowsBindAndFailuresShowTheInfoDialog() {
        signIn()
        // The controller is kept so the screen can be paused and resumed after the WeChat answer.
        val controller = Robolectric.buildActivity(UnBindActivity::class.java).setup()
        val activity = controller.get()
        settle()
        activity.findViewById<View>(R.id.wallet_layout).performClick()
        settle()
        val wallet = activity.fragment("InputBtcWalletAddressBottomDialog")!!
        // Committing an address binds the wallet at once; the tag "wallet" below marks the bound
        // row.
        wallet.view!!.findViewById<EditText>(R.id.wallet_account).setText("bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq")
        wallet.view!!.findViewById<View>(R.id.commit).performClick()
        settle()
        assertEquals("wallet", activity.findViewById<View>(R.id.wallet_username).tag)
        assertEquals("BTC钱包", activity.text(R.id.wallet_account))

        // WeChat is not installed: the sign-in request cannot go out
        activity.findViewById<View>(R.id.wechat_layout).performClick()
        settle()
        // A failure appears in the fragment used for loading, switched to its info mode with a
        // message.
        val info = activity.fragment("WithdrawLoadingDialogFragment") as DialogFragment
        assertEquals(activity.getString(R.string.bind_alipay_failure), info.text(R.id.text))
        info.dismiss()

        WeChatHost.install()
        activity.findViewById<View>(R.id.wechat_layout).performClick()
        // `answerSignIn` takes the request the tap started and answers with the same state, so the
        // helper hands the answer out.
        WeChatHost.answerSignIn("wxcode-0815")
        // The screen takes the WeChat answer on resume, so a pause and resume is what sends the
        // bind.
        controller.pause().resume()
        settle()
        // The server's nickname ends with the code's last four characters: `wxcode-0815` gives
        // `0815`.
        assertEquals("微信用户0815", activity.text(R.id.wechat_username))
        assertEquals("微信", activity.text(R.id.wechat_account))
        assertEquals("微信用户0815", boundAccounts().getValue("weixin").getString("nick_name"))
    }

    @Test
    fun infoDialogKeepsItsModeWhenTheScreenIsRecreated() {
        signIn()
        val controller = Robolectric.buildActivity(UnBindActivity::class.java).setup()
        settle()
        controller.get().findViewById<View>(R.id.wechat_layout).performClick()
        settle()
        // mended: the re-created dialog lost its mode (a bare spinner, no message) and could not be dismissed
        controller.recreate()
        settle()
        val info = controller.get().fragment("WithdrawLoadingDialogFragment") as DialogFragment
        assertEquals(View.VISIBLE, info.view!!.findViewById<View>(R.id.info_layout).visibility)
        assertEquals(app.getString(R.string.bind_alipay_failure), info.text(R.id.text))
        // Only a cancelable dialog can be dismissed by the user.
        assertTrue(info.isCancelable)
    }

    @Test
    fun bindPhoneToWeChatChecksPhoneAndCodeThenLogsIn() {
        // The nickname checked at the end ends with 2024, the last four characters of this code.
        val intent = Intent(app, BindPhoneNumActivity::class.java).putExtra("code", "wx-union-2024")
        val activity = Robolectric.buildActivity(BindPhoneNumActivity::class.java, intent).setup().get()
        val phone = activity.findViewById<EditText>(R.id.phone_edit)
        val code = activity.findViewById<EditText>(R.id.sms_edit)
        val send = activity.findViewById<TextView>(R.id.send_sms)
        // Taps a view, settles, and returns the hint line, where this screen reports each error.
        fun tap(id: Int): String {
            activity.findViewById<View>(id).performClick()
            settle()
            return activity.text(R.id.hint_text)
        }
        // Ten digits are rejected before any request is sent.
        phone.setText("1380000000")
        assertEquals(activity.getString(R.string.phone_num_bad), tap(R.id.send_sms))
        phone.setText("13700000007")
        code.setText("1234")
        // A code typed before any SMS was requested is refused.
        assertEquals(activity.getString(R.string.pls_request_sms_num), tap(R.id.bind))
        code.setText("")
        tap(R.id.send_sms)
        // The countdown starts at 60 and the button stays unclickable while it runs.
        assertEquals(activity.getString(R.string.send_sms) + "60", send.text.toString())
        assertFalse(send.isClickable)
        val sms = StubServer.start().lastSms()!!
        assertEquals(activity.getString(R.string.pls_input_sms_num), tap(R.id.bind))
        code.setText(if (sms.code == "0000") "1111" else "0000")
        assertEquals("验证码错误", tap(R.id.bind))
        // After 62 s of clock time the countdown is over and the button is restored.
        idle(62_000)
        assertEquals(activity.getString(R.string.send_sms), send.text.toString())
        assertTrue(send.isClickable)

        // the keyboard takes half the screen: the content lifts, and settles back when it hides
        val content = activity.findViewById<View>(R.id.content_layout)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val height = ShadowDisplay.getDefaultDisplay().height
        // Halving the display height has the same effect here as an open keyboard.
        display.setHeight(height / 2)
        content.requestLayout()
        idle(300)
        // The content lifts by two thirds of 64 dp: about -42.67 px when 64 dp is 64 px, within
        // half a pixel.
        assertEquals(-DisplayUtil.dp2px(activity, 64f) / 3.0f * 2, content.translationY, 0.5f)
        display.setHeight(height)
        content.requestLayout()
        idle(300)
        assertEquals(0f, content.translationY, 0.5f)

        code.setText(sms.code)
        tap(R.id.bind)
        // `opened` checks that the next started activity is MainActivity.
        activity.opened(MainActivity::class)
        val uid = SPUtils[app, SPUtils.UID, ""] as String
        assertTrue(uid.isNotEmpty())
        assertEquals("13700000007", SPUtils[app, SPUtils.NAME, ""])
        assertEquals("13700000007", SPUtils[app, SPUtils.PHONE, ""])
        // The server's login lookup for the stored uid returns the same uid, so the new account
        // exists there.
        assertEquals(server("mobile/implicitLogin", "uid=$uid").getJSONObject("data").getString("uid"), uid)
        assertEquals(74110, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // The WeChat account is bound to the newly created uid, not to user 10001.
        assertEquals("微信用户2024", boundAccounts(uid).getValue("weixin").getString("nick_name"))
    }
}
