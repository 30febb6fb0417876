package com.galsatia.hf

import android.view.View
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.BindAccountActivity
import com.galsatia.hf.activity.WithdrawActivity
import com.galsatia.hf.dialog.InputPhoneNumDialogFragment
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 5, job 2: binding Alipay from BindAccountActivity through an SMS code. */
class BindAlipayTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = StubServer.start()

    private fun login(token: String = "tok-10001") {
        SPUtils[app, SPUtils.UID] = "10001"
        SPUtils[app, SPUtils.TOKEN] = token
        AccountManager.instance.uid = "10001"
        AccountManager.instance.phone = "13800000001"
    }

    /** User 10001's withdraw check on the stand-in: isbinding and aliname. */
    private fun withdrawCheck(): JSONObject {
        val params = HttpApi.getParams()
        params.put("uid", "10001")
        return HttpClient.instance.execute(HttpApi.API_URL + "mobile/isWithdraw", params)!!.getJSONObject("data")
    }

    /** Runs the main looper until [done] holds (the Alipay step runs on a background task). */
    /** Waits until no request is under way, without handing the replies to the app. */
    private fun awaitReplies() {
        val dispatcher = HttpClient.instance.client().dispatcher()
        val end = System.currentTimeMillis() + 10_000
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    private fun openBind(): BindAccountActivity {
        settle()
        val bind = Robolectric.buildActivity(BindAccountActivity::class.java).setup().get()
        settle()
        return bind
    }

    /** Taps "bind" and returns the code dialog that the SMS token opens. */
    private fun tapBind(bind: BindAccountActivity): InputPhoneNumDialogFragment {
        ShadowToast.reset()
        bind.findViewById<View>(R.id.bind_alipay).performClick()
        settle()
        return bind.supportFragmentManager.findFragmentByTag("InputPhoneNumDialogFragment") as InputPhoneNumDialogFragment
    }

    private fun enter(dialog: InputPhoneNumDialogFragment, code: String) {
        ShadowToast.reset()
        dialog.mEditNum.setText(code)
        dialog.mYesView.performClick()
    }

    @Test
    fun bindAlipayThroughSmsOpensWithdraw() {
        login()
        val params = HttpApi.getParams()
        params.put("uid", "10001")
        params.put("type", "alipay")
        HttpClient.instance.execute(HttpApi.API_URL + "mobile/releaseAccountBind", params)
        assertEquals("no", withdrawCheck().getString("isbinding"))

        val bind = openBind()
        val dialog = tapBind(bind)
        val sms = server.lastSms()!!
        assertEquals("10001", sms.uid)
        assertEquals(app.getString(R.string.send_sms_phone) + "138XXXX0001",
                dialog.view!!.findViewById<TextView>(R.id.dialog_title).text.toString())
        enter(dialog, sms.code)
        settleUntil { shadowOf(bind).peekNextStartedActivity() != null }

        val nick = withdrawCheck().getString("aliname")
        assertEquals("yes", withdrawCheck().getString("isbinding"))
        assertTrue(nick, nick.startsWith("支付宝用户"))
        assertEquals(app.getString(R.string.alipay_account) + " " + nick, bind.mAliPayAccountView.text.toString())
        assertEquals(app.getString(R.string.binded), bind.mAliPayAccountText.text.toString())
        val next = shadowOf(bind).nextStartedActivity
        assertEquals(WithdrawActivity::class.java.name, next.component!!.className)
        assertEquals(nick, next.getStringExtra("alipay_user_name"))
        assertTrue(bind.isFinishing)
        assertNull(bind.supportFragmentManager.findFragmentByTag("InputPhoneNumDialogFragment"))
    }

    @Test
    fun bindRejectsShortAndWrongCodes() {
        login()
        val bind = openBind()
        // a code shorter than 4 digits never reaches the server
        enter(tapBind(bind), "12")
        assertEquals(0, HttpClient.instance.client().dispatcher().runningCallsCount())
        settle()
        assertEquals(app.getString(R.string.pls_input_full_sms_code), ShadowToast.getTextOfLatestToast())
        // a wrong code: the server's message
        val dialog = tapBind(bind)
        val code = server.lastSms()!!.code
        enter(dialog, if (code == "0000") "1111" else "0000")
        settle()
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bind).nextStartedActivity)
        assertFalse(bind.isFinishing)
        assertEquals("小王", withdrawCheck().getString("aliname"))
    }

    @Test
    fun bindSmsRequestErrorsToast() {
        // a stale login: the server's message
        login(token = "tok-stale")
        val bind = openBind()
        bind.findViewById<View>(R.id.bind_alipay).performClick()
        settle()
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastSms())
        // no server: the app's own message
        server.stop()
        bind.findViewById<View>(R.id.bind_alipay).performClick()
        settle()
        assertEquals(app.getString(R.string.get_sms_code_error), ShadowToast.getTextOfLatestToast())
        assertNull(bind.supportFragmentManager.findFragmentByTag("InputPhoneNumDialogFragment"))
    }

    @Test
    fun bindFailedAlipayStepsToast() {
        login()
        val bind = openBind()
        // the server goes away after the code is checked: no sign for Alipay
        var dialog = tapBind(bind)
        enter(dialog, server.lastSms()!!.code)
        awaitReplies()
        server.stop()
        settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.bind_alipay_failure), ShadowToast.getTextOfLatestToast())
        // the checked code expires before the binding arrives: the server refuses it
        StubServer.start()
        dialog = tapBind(bind)
        enter(dialog, server.lastSms()!!.code)
        awaitReplies()
        server.reset()
        settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.bind_alipay_failure), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bind).nextStartedActivity)
        assertEquals(app.getString(R.string.alipay_account), bind.mAliPayAccountView.text.toString())
        assertEquals("小王", withdrawCheck().getString("aliname"))
    }
}
