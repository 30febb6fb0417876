/*
 * Drives Alipay binding from BindAccountActivity. Tapping bind asks the server for an SMS code,
 * and that opens the code dialog. Entering the code has it checked, then the account bound; on
 * success the screen opens WithdrawActivity and finishes. Each test checks what the app did
 * against the server's own state, such as the last SMS sent and the withdraw check, and checks
 * failures through the latest toast.
 */
package com.galsatia.hf

import com.galsatia.hf.activity.BindAccountActivity
import com.galsatia.hf.activity.WithdrawActivity
import com.galsatia.hf.dialog.InputPhoneNumDialogFragment
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 5, job 2: binding Alipay from BindAccountActivity through an SMS code. */
class BindAlipayTest : AppTest() {

    /**
     * Each read calls `StubServer.start()`, which returns the running server. After `stop()`, the
     * same call brings the server back.
     */
    private val server get() = StubServer.start()

    /** User 10001's Alipay name as the withdraw check reports it ("" when unbound). */
    private fun aliname() = server("mobile/isWithdraw").getJSONObject("data").getString("aliname")

    /**
     * Settles first so that work still queued on the main looper runs before the screen is
     * created.
     */
    private fun openBind(): BindAccountActivity {
        settle()
        return launch(BindAccountActivity::class)
    }

    /** Taps "bind" and returns the code dialog that the SMS token opens. */
    private fun tapBind(bind: BindAccountActivity): InputPhoneNumDialogFragment {
        // Clears old toasts so that the latest toast read afterwards comes from this tap.
        ShadowToast.reset()
        bind.click(R.id.bind_alipay)
        // The cast fails when the SMS request did not open the dialog.
        return bind.fragment("InputPhoneNumDialogFragment") as InputPhoneNumDialogFragment
    }

    private fun enter(dialog: InputPhoneNumDialogFragment, code: String) {
        ShadowToast.reset()
        // Types straight into the dialog's field and presses its confirm view; nothing settles
        // here, so callers decide how long to wait.
        dialog.mEditNum.setText(code)
        dialog.mYesView.performClick()
    }

    @Test
    fun bindAlipayThroughSmsOpensWithdraw() {
        signIn()
        // Unbinds Alipay first, so a successful bind visibly replaces the seeded Alipay name.
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        val bind = openBind()
        val dialog = tapBind(bind)
        val sms = server.lastSms()!!
        assertEquals("10001", sms.uid)
        // The title masks the phone's middle four digits: 13800000001 shows as 138XXXX0001.
        assertEquals(app.getString(R.string.send_sms_phone) + "138XXXX0001", dialog.text(R.id.dialog_title))
        enter(dialog, sms.code)
        // The bind finishes off the main looper, so the test settles until the next activity has
        // been started.
        settleUntil { shadowOf(bind).peekNextStartedActivity() != null }

        val nick = aliname()
        // The server gives a newly bound account a nickname with this prefix; the check message
        // shows the actual name.
        assertTrue(nick, nick.startsWith("支付宝用户"))
        assertEquals(app.getString(R.string.alipay_account) + " " + nick, bind.mAliPayAccountView.text.toString())
        assertEquals(app.getString(R.string.binded), bind.mAliPayAccountText.text.toString())
        assertEquals(nick, bind.opened(WithdrawActivity::class).getStringExtra("alipay_user_name"))
        assertTrue(bind.isFinishing)
        assertNull(bind.fragment("InputPhoneNumDialogFragment"))
    }

    @Test
    fun bindRejectsShortAndWrongCodes() {
        signIn()
        val bind = openBind()
        // a code shorter than 4 digits never reaches the server
        enter(tapBind(bind), "12")
        // Read before any settling: a code under four digits never starts a request.
        assertEquals(0, HttpClient.instance.client().dispatcher().runningCallsCount())
        settle()
        assertEquals(app.getString(R.string.pls_input_full_sms_code), ShadowToast.getTextOfLatestToast())
        // a wrong code: the server's message
        val dialog = tapBind(bind)
        val code = server.lastSms()!!.code
        // Picks a code certain to differ from the one sent.
        enter(dialog, if (code == "0000") "1111" else "0000")
        settle()
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bind).nextStartedActivity)
        assertFalse(bind.isFinishing)
        // The Alipay name is still the seeded one, so nothing was bound.
        assertEquals("小王", aliname())
    }

    @Test
    fun bindSmsRequestErrorsToast() {
        // a stale login: the server's message
        signIn(token = "tok-stale")
        val bind = openBind()
        bind.click(R.id.bind_alipay)
        // A stale token makes the server refuse the SMS request; its message is shown and no SMS
        // is recorded.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastSms())
        // no server: the app's own message
        server.stop()
        bind.click(R.id.bind_alipay)
        assertEquals(app.getString(R.string.get_sms_code_error), ShadowToast.getTextOfLatestToast())
        assertNull(bind.fragment("InputPhoneNumDialogFragment"))
    }

    @Test
    fun bindFailedAlipayStepsToast() {
        signIn()
        val bind = openBind()
        // the server goes away after the code is checked: no sign for Alipay
        var dialog = tapBind(bind)
        enter(dialog, server.lastSms()!!.code)
        // `awaitReplies` lets the code check's reply arrive without handling it. Stopping the
        // server now makes only the following Alipay step fail.
        awaitReplies()
        server.stop()
        settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.bind_alipay_failure), ShadowToast.getTextOfLatestToast())
        // the checked code expires before the binding arrives: the server refuses it
        StubServer.start()
        dialog = tapBind(bind)
        enter(dialog, server.lastSms()!!.code)
        awaitReplies()
        // Re-seeding makes the server forget the code it has just accepted, so the later bind step
        // is refused.
        server.reset()
        settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.bind_alipay_failure), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bind).nextStartedActivity)
        // The account row shows only its label, with no name after it.
        assertEquals(app.getString(R.string.alipay_account), bind.mAliPayAccountView.text.toString())
        assertEquals("小王", aliname())
    }
}
