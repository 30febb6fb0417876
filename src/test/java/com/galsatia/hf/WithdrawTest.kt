/*
 * Robolectric tests for the wealth tab's withdraw button and the withdraw screens. The button's
 * path depends on what the stub server answers: the withdraw form with the Alipay name, a bind
 * dialog, a too-little-balance notice, or a failure toast. Each test signs in first. It then
 * overrides stub endpoints with server(...) and calls settle() after taps so queued work runs
 * before the assertions. A successful withdrawal is checked through the result screen and then the
 * account detail screen; a refused one is checked through the error screen.
 */
package com.galsatia.hf

import android.content.Intent
import android.view.View
import com.galsatia.hf.activity.AccountDetailActivity
import com.galsatia.hf.activity.BindAccountActivity
import com.galsatia.hf.activity.WithdrawActivity
import com.galsatia.hf.activity.WithdrawErrorActivity
import com.galsatia.hf.activity.WithdrawResultActivity
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 5, jobs 1 and 3: the wealth tab's withdraw button, and the withdrawal to Alipay. */
class WithdrawTest : AppTest() {

    private fun tapWithdraw(wealth: WealthFragment) {
        // The double-bang requires the fragment's view to exist already, which wealthTab() must
        // ensure.
        wealth.view!!.findViewById<View>(R.id.withdraw).performClick()
        settle()
    }

    /**
     * Null means no dialog is showing; the tests use this both before a tap and after a dialog
     * button dismisses it.
     */
    private fun shownDialog(wealth: WealthFragment): MessageDialogFragment? =
            wealth.childFragmentManager.fragments.filterIsInstance<MessageDialogFragment>().firstOrNull()

    @Test
    fun withdrawButtonOpensWithdrawWithAlipayName() {
        signIn()
        val (main, wealth) = wealthTab()
        tapWithdraw(wealth)
        assertEquals("小王", main.opened(WithdrawActivity::class).getStringExtra("alipay_user_name"))
        assertNull(shownDialog(wealth))
    }

    @Test
    fun withdrawButtonOffersBindingListsNoticesOrToastsAFailure() {
        signIn()
        val (main, wealth) = wealthTab()
        // Alipay unbound: the bind dialog, whose "go bind" opens the binding
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        tapWithdraw(wealth)
        var dialog = shownDialog(wealth)!!
        assertEquals(app.getString(R.string.bind_title), dialog.text(R.id.dialog_title))
        // The dialog must only offer the binding; nothing starts until "go bind" is pressed.
        assertNull(shadowOf(main).nextStartedActivity)
        dialog.mYesView.performClick()
        settle()
        main.opened(BindAccountActivity::class)
        assertNull(shownDialog(wealth))
        // the whole balance withdrawn and Alipay unbound: the notices win over the binding check
        StubServer.start().reset()
        server("mobile/withdraw")
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        tapWithdraw(wealth)
        dialog = shownDialog(wealth)!!
        assertEquals(app.getString(R.string.no_can_withdraw), dialog.text(R.id.dialog_title))
        // The notice shows the 0.002 BTC threshold against a 0 balance, so it must appear even
        // though Alipay is also unbound.
        assertEquals("余额满 0.002 BTC 才能提现，当前余额 0 BTC", dialog.text(R.id.dialog_msg))
        dialog.mKnowView.performClick()
        settle()
        assertNull(shownDialog(wealth))
        assertNull(shadowOf(main).nextStartedActivity)
        // the check fails: says nothing of the binding, so no screen opens
        StubServer.start().stop()
        tapWithdraw(wealth)
        assertEquals(app.getString(R.string.withdraw_error_toast), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun withdrawMovesBalanceOutAndShowsResult() {
        signIn()
        settle() // the settings fetched at start cache alipay_tip_msg
        val intent = Intent(app, WithdrawActivity::class.java).putExtra("alipay_user_name", "小王")
        val withdraw = launch(WithdrawActivity::class, intent)
        assertEquals("小王", withdraw.text(R.id.user_name))
        assertEquals("提现到支付宝，24 小时内到账", withdraw.text(R.id.alipay_tips))
        withdraw.click(R.id.withdraw)
        val next = withdraw.opened(WithdrawResultActivity::class)
        // On success the form finishes, while the refused case below keeps it open.
        assertTrue(withdraw.isFinishing)
        // 0.0123456 BTC less the 0.0002 BTC fee, at 452000 CNY
        val result = launch(WithdrawResultActivity::class, next)
        assertEquals("小王", result.text(R.id.username))
        // (0.0123456 − 0.0002) × 452000 = 0.0121456 × 452000 = 5489.8112, shown to two decimals.
        assertEquals("5489.81", result.text(R.id.money))
        result.findViewById<View>(R.id.close).performClick()
        assertTrue(result.isFinishing)

        val detail = launch(AccountDetailActivity::class)
        assertEquals("0", detail.mAccountBalanceBTC.text.toString())
        assertEquals("提现到支付宝", detail.dataList[0].operation)
        // The ledger entry records the gross amount withdrawn, fee included, which leaves the
        // balance at 0.
        assertEquals("-0.0123456 BTC", detail.dataList[0].desc)
    }

    @Test
    fun withdrawRefusedOpensErrorAndKeepsForm() {
        signIn()
        server("mobile/withdraw")
        val withdraw = launch(WithdrawActivity::class)
        withdraw.click(R.id.withdraw)
        val error = launch(WithdrawErrorActivity::class, withdraw.opened(WithdrawErrorActivity::class))
        // A refusal opens the error screen but leaves the form unfinished so the user can retry.
        assertFalse(withdraw.isFinishing)
        error.findViewById<View>(R.id.close).performClick()
        assertTrue(error.isFinishing)
    }
}
