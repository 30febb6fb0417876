package com.galsatia.hf

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.AccountDetailActivity
import com.galsatia.hf.activity.BindAccountActivity
import com.galsatia.hf.activity.WithdrawActivity
import com.galsatia.hf.activity.WithdrawErrorActivity
import com.galsatia.hf.activity.WithdrawResultActivity
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.fragment.WealthFragment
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

/** Issue 5, jobs 1 and 3: the wealth tab's withdraw button, and the withdrawal to Alipay. */
class WithdrawTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun login() {
        SPUtils[app, SPUtils.UID] = "10001"
        SPUtils[app, SPUtils.TOKEN] = "tok-10001"
        AccountManager.instance.uid = "10001"
        AccountManager.instance.phone = "13800000001"
    }

    /** Calls an endpoint of the stand-in for user 10001 as the app would, to set or read its state. */
    private fun api(path: String, vararg kv: String): JSONObject {
        val params = HttpApi.getParams()
        params.put("uid", "10001")
        for (i in kv.indices step 2) params.put(kv[i], kv[i + 1])
        val reply = HttpClient.instance.execute(HttpApi.API_URL + path, params)!!
        assertEquals(reply.toString(), 0, reply.getJSONObject("status").getInt("code"))
        return reply
    }

    /** Opens the wealth tab logged in and taps its withdraw button. */
    private fun tapWithdraw(): WealthFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val wealth = main.supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment
        wealth.view!!.findViewById<View>(R.id.withdraw).performClick()
        settle()
        return wealth
    }

    private fun shownDialog(wealth: WealthFragment): MessageDialogFragment? =
            wealth.childFragmentManager.fragments.filterIsInstance<MessageDialogFragment>().firstOrNull()

    private fun text(dialog: MessageDialogFragment, id: Int) =
            dialog.dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun withdrawButtonOpensWithdrawWithAlipayName() {
        login()
        val wealth = tapWithdraw()
        val next = shadowOf(wealth.activity).nextStartedActivity
        assertEquals(WithdrawActivity::class.java.name, next.component!!.className)
        assertEquals("小王", next.getStringExtra("alipay_user_name"))
        assertNull(shownDialog(wealth))
    }

    @Test
    fun withdrawButtonWithLowBalanceListsNoticesBeforeBinding() {
        login()
        // the whole balance withdrawn and Alipay unbound: the notice wins over the binding check
        api("mobile/withdraw")
        api("mobile/releaseAccountBind", "type", "alipay")
        val wealth = tapWithdraw()
        val dialog = shownDialog(wealth)!!
        assertEquals(app.getString(R.string.no_can_withdraw), text(dialog, R.id.dialog_title))
        assertEquals("余额满 0.002 BTC 才能提现，当前余额 0 BTC", text(dialog, R.id.dialog_msg))
        assertEquals(View.VISIBLE, dialog.mOneButtonLayout.visibility)
        assertNull(shadowOf(wealth.activity).nextStartedActivity)
        dialog.mKnowView.performClick()
        settle()
        assertNull(shownDialog(wealth))
    }

    @Test
    fun withdrawButtonWithoutAlipayOffersBinding() {
        login()
        api("mobile/releaseAccountBind", "type", "alipay")
        val wealth = tapWithdraw()
        val dialog = shownDialog(wealth)!!
        assertEquals(app.getString(R.string.bind_title), text(dialog, R.id.dialog_title))
        assertEquals(app.getString(R.string.go_bind), dialog.mYesView.text.toString())
        assertNull(shadowOf(wealth.activity).nextStartedActivity)
        dialog.mYesView.performClick()
        settle()
        assertEquals(BindAccountActivity::class.java.name, shadowOf(wealth.activity).nextStartedActivity.component!!.className)
        assertNull(shownDialog(wealth))
    }

    @Test
    fun withdrawButtonWhenCheckFailsToastsAndOpensBinding() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val wealth = main.supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment
        StubServer.start().stop()
        wealth.view!!.findViewById<View>(R.id.withdraw).performClick()
        settle()
        assertEquals(app.getString(R.string.withdraw_error_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(BindAccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withdrawMovesBalanceOutAndShowsResult() {
        login()
        settle() // the settings fetched at start cache alipay_tip_msg
        val intent = Intent(app, WithdrawActivity::class.java).putExtra("alipay_user_name", "小王")
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java, intent).setup().get()
        assertEquals("小王", withdraw.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("提现到支付宝，24 小时内到账", withdraw.findViewById<TextView>(R.id.alipay_tips).text.toString())
        withdraw.findViewById<View>(R.id.withdraw).performClick()
        settle()
        val next = shadowOf(withdraw).nextStartedActivity
        assertEquals(WithdrawResultActivity::class.java.name, next.component!!.className)
        assertTrue(withdraw.isFinishing)
        // 0.0123456 BTC less the 0.0002 BTC fee, at 452000 CNY
        val result = Robolectric.buildActivity(WithdrawResultActivity::class.java, next).setup().get()
        assertEquals("小王", result.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("5489.81", result.findViewById<TextView>(R.id.money).text.toString())
        result.findViewById<View>(R.id.close).performClick()
        assertTrue(result.isFinishing)

        val detail = Robolectric.buildActivity(AccountDetailActivity::class.java).setup().get()
        settle()
        assertEquals("0", detail.mAccountBalanceBTC.text.toString())
        assertEquals("0.05", detail.mTotalWithdrawBTC.text.toString())
        assertEquals("提现到支付宝", detail.dataList[0].operation)
        assertEquals("-0.0123456 BTC", detail.dataList[0].desc)
    }

    @Test
    fun withdrawRefusedOpensErrorAndKeepsForm() {
        login()
        api("mobile/withdraw")
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        withdraw.findViewById<View>(R.id.withdraw).performClick()
        settle()
        val next = shadowOf(withdraw).nextStartedActivity
        assertEquals(WithdrawErrorActivity::class.java.name, next.component!!.className)
        assertFalse(withdraw.isFinishing)
        val error = Robolectric.buildActivity(WithdrawErrorActivity::class.java, next).setup().get()
        error.findViewById<View>(R.id.close).performClick()
        assertTrue(error.isFinishing)
        // nothing more left the balance
        assertEquals("0", api("mobile/tradeHistory").getJSONObject("data").getJSONObject("balance").getString("btc"))
    }
}
