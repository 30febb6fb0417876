/*
 * Covers the wealth tab of MainActivity and the screens it opens: the online and offline device
 * lists, account detail and red packets, all against StubServer. wealthTab() returns the activity
 * and its WealthFragment, whose child fragment holds the mixed device list read through rows() and
 * rowView(). tap() sends a real touch through the window so that the collapsing header's touch
 * handling is exercised. confirm() presses yes on the open MessageDialogFragment, and call() runs
 * an HttpApi request directly and returns its JSON reply.
 */
package com.galsatia.hf

import android.app.Activity
import android.os.SystemClock
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.AccountDetailActivity
import com.galsatia.hf.activity.ForceCalculatorActivity
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.activity.OfflineDeviceActivity
import com.galsatia.hf.activity.OnlineDeviceActivity
import com.galsatia.hf.activity.RedPacketActivity
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.MoreModel
import com.galsatia.hf.model.OfflineDeviceModel
import com.galsatia.hf.model.OfflineDeviceTitleModel
import com.galsatia.hf.model.OnlineDeviceModel
import com.galsatia.hf.model.OnlineDeviceTitleModel
import com.galsatia.hf.model.Rate
import com.galsatia.hf.server.StubServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.tendcloud.tenddata.TCAgent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import kotlin.reflect.KClass

/** Issue 4: the wealth tab, its device lists, banners, account detail, red packets and dashboard. */
class WealthTest : AppTest() {

    /**
     * The server root is the api URL with its trailing api/ removed; expected page links are built
     * from it.
     */
    private val site get() = StubServer.start().apiUrl().removeSuffix("api/")

    /**
     * The child adapter's data: title, device and MoreModel rows in display order.
     */
    private fun rows(w: WealthFragment) = w.mWealthChildFragment.mAdapter.getDatas()

    /**
     * The !! throws when the position has no laid-out holder, so this is used only for rows on the
     * first screen.
     */
    private fun rowView(w: WealthFragment, position: Int): View =
            w.mWealthChildFragment.recycler.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Several dialogs may be added during a test; the last one still added is the open one.
     */
    private fun dialogIn(fm: FragmentManager): MessageDialogFragment? =
            fm.fragments.filterIsInstance<MessageDialogFragment>().lastOrNull { it.isAdded }

    /** Confirms the message dialog open in fm and lets the request and the reload run. */
    private fun confirm(fm: FragmentManager) {
        // The first settle lets the dialog commit before its yes view is looked up.
        settle()
        dialogIn(fm)!!.mYesView.performClick()
        settle()
    }

    /** A real touch through the window: the collapsing header must hand it to its buttons. */
    private fun tap(a: Activity, v: View) {
        // The centre of v in window coordinates, so the event reaches v through normal dispatch
        // from the decor view.
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        val x = loc[0] + v.width / 2f
        val y = loc[1] + v.height / 2f
        val t = SystemClock.uptimeMillis()
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up event comes 50 ms after the down at the same point, with no move in between.
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /**
     * Only a JSON-object success is recorded; an array reply or a failure leaves reply null, and
     * the final !! then throws.
     */
    private fun call(request: (JsonHttpResponseHandler) -> Unit): JSONObject {
        var reply: JSONObject? = null
        request(object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                reply = response
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {}

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {}
        })
        settle()
        return reply!!
    }

    // ---------------------------------------------------------------- job 1

    @Test
    fun loggedOutTabShowsLoginPromptAndEmptyListOpensHelpPage() {
        // Nobody is signed in, so the tab shows the login prompt and the empty list, whose click
        // opens page/empty.html on the server.
        val (a, w) = wealthTab()
        assertEquals(View.VISIBLE, w.mNeedLoginLayout.visibility)
        assertEquals(View.GONE, w.mLoginLayout.visibility)
        assertEquals(View.VISIBLE, w.mWealthChildFragment.mEmptyLayout.visibility)
        assertEquals(View.GONE, w.mWealthChildFragment.mDeviceLayout.visibility)
        w.mWealthChildFragment.mEmptyLayout.performClick()
        assertEquals(site + "page/empty.html", a.opened(WebViewActivity::class).getStringExtra(WebViewActivity.INTENT_URL_KEY))
        // login sits in the collapsing header, so it is tapped through the window.
        tap(a, a.findViewById(R.id.login))
        a.opened(LoginActivity::class)
    }

    @Test
    fun loggedInTabShowsBalanceDevicesAndFadesToolbarIn() {
        signIn()
        val (a, w) = wealthTab()
        assertEquals(View.VISIBLE, w.mLoginLayout.visibility)
        assertEquals("0.0123456", w.mWealthBtc.text.toString())
        assertEquals("≈5580.21", w.mWealthCny.text.toString())
        assertEquals("BTC", w.mBalanceUnit.text.toString())
        assertEquals(View.VISIBLE, w.mWealthMsgLayout.visibility)
        assertEquals("7.09", w.mWealYesterdayCny.text.toString())
        // Eight rows: the online title, two online devices and a more row, then the same for
        // offline, while the titles count 3 and 4 devices.
        assertEquals(listOf(OnlineDeviceTitleModel::class, OnlineDeviceModel::class, OnlineDeviceModel::class, MoreModel::class,
                OfflineDeviceTitleModel::class, OfflineDeviceModel::class, OfflineDeviceModel::class, MoreModel::class),
                rows(w).map { it::class })
        assertEquals(a.getString(R.string.miner, "3"), rowView(w, 0).text(R.id.online_title_device_count))
        assertEquals("0.00001568", rowView(w, 0).text(R.id.online_title_profit))
        assertEquals("Etchash - 98 MH/s", rowView(w, 0).text(R.id.online_title_rate1))
        assertEquals("KawPow - 22 MH/s", rowView(w, 0).text(R.id.online_title_rate2))
        assertEquals("书房台式机", rowView(w, 1).text(R.id.online_device_name))
        assertEquals("Etchash - 98 MH/s", rowView(w, 1).text(R.id.online_device_ability0))
        // Row 3 is the online more row, and its text names all three online devices.
        assertEquals("查看全部3台在线设备", rowView(w, 3).text(R.id.online_device_more))
        assertEquals(a.getString(R.string.offline_device, "4"), rowView(w, 4).text(R.id.offline_title_device_count))
        assertEquals("旧笔记本", rowView(w, 5).text(R.id.offline_device_name))
        // the toolbar with the amounts fades in as the header collapses
        val toolbar = a.findViewById<View>(R.id.toolbar)
        // The toolbar starts invisible while the header is expanded; collapsing without animation
        // makes it visible, fully opaque, and showing the combined amounts.
        assertEquals(View.INVISIBLE, toolbar.visibility)
        w.mAppBarLayout.setExpanded(false, false)
        settle()
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertTrue(toolbar.alpha > 0.99f)
        assertEquals("0.0123456 ≈ 5580.21", a.window.decorView.text(R.id.toolbar_btc_cny))
    }

    @Test
    fun expiredLoginOpensLoginAndEyeTogglesWithoutData() {
        // An expired token opens LoginActivity and no balance arrives.
        signIn(token = "tok-expired")
        val (a, w) = wealthTab()
        a.opened(LoginActivity::class)
        // no data came: hiding and showing again keep the placeholders and do not throw
        w.mEyeView.performClick()
        w.mEyeView.performClick()
        // Two toggles bring the eye back to level 0, and the amounts keep their placeholders
        // 0.00000000 and ≈0.00.
        assertEquals(0, w.mEyeView.drawable.level)
        assertEquals("0.00000000", w.mWealthBtc.text.toString())
        assertEquals("≈0.00", w.mWealthCny.text.toString())
    }

    // ---------------------------------------------------------------- job 2

    @Test
    fun eyeAndAmountsMaskAndShowTheBalance() {
        signIn()
        val (a, w) = wealthTab()
        // The current image is kept to check that masking swaps it and unmasking restores the same
        // instance; level 1 means masked.
        val shown = w.mEyeView.drawable.current
        tap(a, w.mEyeView)
        assertNotSame(shown, w.mEyeView.drawable.current)
        // The BTC amount keeps its dot with one star per digit, so 0.0123456 becomes *.*******;
        // the CNY amount drops its ≈ and becomes ****.**.
        assertEquals("*.*******", w.mWealthBtc.text.toString())
        assertEquals("****.**", w.mWealthCny.text.toString())
        assertEquals("*.******* ≈ ****.**", w.mToolbarBtcCny.text.toString())
        assertEquals(1, w.mEyeView.drawable.level)
        // Tapping the amount itself also unmasks.
        tap(a, w.mWealthBtc)
        assertEquals("0.0123456", w.mWealthBtc.text.toString())
        assertEquals("≈5580.21", w.mWealthCny.text.toString())
        assertEquals("0.0123456 ≈ 5580.21", w.mToolbarBtcCny.text.toString())
        assertSame(shown, w.mEyeView.drawable.current)
    }

    @Test
    fun maskedBalanceStaysMaskedWhenTheTabReloads() {
        signIn()
        val (a, w) = wealthTab()
        tap(a, w.mEyeView)
        // After the confirmed delete reloads the tab, the title counts 3 offline devices and the
        // mask is still on.
        rowView(w, 5).performLongClick() // deleting an offline device reloads the tab
        confirm(w.mWealthChildFragment.childFragmentManager)
        assertEquals(3, (rows(w)[4] as OfflineDeviceTitleModel).offlineDeviceCount)
        assertEquals(1, w.mEyeView.drawable.level)
        assertEquals("*.*******", w.mWealthBtc.text.toString())
        assertEquals("****.**", w.mWealthCny.text.toString())
        assertEquals("*.******* ≈ ****.**", w.mToolbarBtcCny.text.toString())
        tap(a, w.mEyeView)
        assertEquals("0.0123456", w.mWealthBtc.text.toString())
        assertEquals("≈5580.21", w.mWealthCny.text.toString())
    }

    @Test
    fun lateRepliesToALeftTabAreDropped() {
        signIn()
        // replies that reach the tab after it left its activity: the failed check, the page's data,
        // the check of an unbound account, and "log in again"
        fun leaveBeforeTheReply(ask: (WealthFragment) -> Unit) {
            // Each round opens a fresh MainActivity, starts a request from its wealth tab, calls
            // awaitReplies(), and destroys the activity before settling; with no assertions here,
            // the test passes only if no round throws.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            ask(main.get().fragment("main_tab_0") as WealthFragment)
            awaitReplies()
            main.pause().stop().destroy()
            settle()
        }
        StubServer.start().stop()
        leaveBeforeTheReply { it.mWithdraw.performClick() }
        StubServer.start()
        leaveBeforeTheReply { it.request() }
        server("mobile/releaseAccountBind", "uid=10001&type=alipay")
        leaveBeforeTheReply { it.mWithdraw.performClick() }
        signIn(token = "tok-expired")
        leaveBeforeTheReply { it.request() }
    }

    // ---------------------------------------------------------------- job 3

    @Test
    fun moreRowsOpenDeviceListsThatPageUntilTheEnd() {
        signIn()
        val (a, w) = wealthTab()
        // Rows 3 and 7 are the two more rows; the intent each one opened is reused to launch that
        // list.
        rowView(w, 3).performClick()
        val online = a.opened(OnlineDeviceActivity::class)
        rowView(w, 7).performClick()
        val offline = a.opened(OfflineDeviceActivity::class)

        val on = launch(OnlineDeviceActivity::class, online)
        assertEquals(listOf("书房台式机", "办公室电脑", "游戏本"), on.mAdapter.items.map { it.onlineDevciceName })
        // The online list already holds all three devices, and its pull is asserted false.
        assertFalse(pull(on.mRefreshLayout))

        val off = launch(OfflineDeviceActivity::class, offline)
        assertEquals(3, off.mAdapter.itemCount)
        // The offline list starts with 3 rows and a true pull adds w-10001-g; after that the
        // next-page URL is empty and another pull is false with 4 rows.
        assertTrue(pull(off.mRefreshLayout))
        assertEquals(listOf("w-10001-d", "w-10001-e", "w-10001-f", "w-10001-g"), off.mAdapter.items.map { it.offlineDeviceWordId })
        assertEquals("", off.mNextPageUrl)
        assertFalse(pull(off.mRefreshLayout))
        assertEquals(4, off.mAdapter.itemCount)
    }

    @Test
    fun recycledRowShowsBothRatesAgain() {
        signIn()
        val on = launch(OnlineDeviceActivity::class)
        // One holder is bound first to a single-rate device and then to a two-rate device, so
        // ability1 must become visible again after being hidden.
        val holder = on.mAdapter.createViewHolder(on.mRecyclerView, 0)
        on.mAdapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.getView(R.id.online_device_ability1).visibility)
        on.mAdapter.bindViewHolder(holder, 2)
        assertEquals(View.VISIBLE, holder.getView(R.id.online_device_ability1).visibility)
        assertEquals("RandomX - 3 KH/s", (holder.getView(R.id.online_device_ability1) as TextView).text.toString())

        val (_, w) = wealthTab()
        val adapter = w.mWealthChildFragment.mAdapter
        // Hand-made device and title models with one rate and with two, bound into the tab's
        // adapter at positions 0 to 3.
        val one = OnlineDeviceModel().apply { onlineDevciceRateList.add(Rate("Etchash", "1 MH/s")) }
        val two = OnlineDeviceModel().apply { onlineDevciceRateList.addAll(listOf(Rate("KawPow", "2 MH/s"), Rate("RandomX", "3 KH/s"))) }
        val title1 = OnlineDeviceTitleModel().apply { onlineDeviceRateList.add(Rate("Etchash", "1 MH/s")) }
        val title2 = OnlineDeviceTitleModel().apply { onlineDeviceRateList.addAll(two.onlineDevciceRateList) }
        adapter.bindData(listOf(one, two, title1, title2))
        val device = adapter.createViewHolder(w.mWealthChildFragment.recycler, adapter.VIEW_ONLINE_DEVICE)
        adapter.bindViewHolder(device, 0)
        assertEquals(View.GONE, device.getView(R.id.online_device_ability1).visibility)
        adapter.bindViewHolder(device, 1)
        assertEquals(View.VISIBLE, device.getView(R.id.online_device_ability1).visibility)
        val title = adapter.createViewHolder(w.mWealthChildFragment.recycler, adapter.VIEW_ONLINE_TITLE)
        adapter.bindViewHolder(title, 2)
        // A title with one rate hides rate1; a title with two rates shows rate1 with the first
        // rate, KawPow - 2 MH/s.
        assertEquals(View.GONE, title.getView(R.id.online_title_rate1).visibility)
        adapter.bindViewHolder(title, 3)
        assertEquals(View.VISIBLE, title.getView(R.id.online_title_rate1).visibility)
        assertEquals("KawPow - 2 MH/s", (title.getView(R.id.online_title_rate1) as TextView).text.toString())
    }

    /** Opens [cls] with the server down: the error view shows, not the loading or empty view. */
    private fun <T : Activity> assertOpensOnError(cls: KClass<T>) {
        // The server is started again so later steps of the same test can reach it.
        StubServer.start().stop()
        assertEquals(View.VISIBLE, launch(cls).findViewById<View>(R.id.error_layout).visibility)
        StubServer.start()
    }

    /** Pulls the list of [a] up once with the server down; the server is up again after. */
    private fun pullWithServerDown(a: Activity) {
        StubServer.start().stop()
        // The pull is asserted true even though its request fails.
        assertTrue(pull(a.findViewById(R.id.refreshLayout)))
        StubServer.start()
    }

    /** [a] still shows its [rows] rows, not the empty or error view, and its load-more footer has ended. */
    private fun assertRowsKept(a: Activity, rows: Int) {
        val recycler = a.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(rows, recycler.adapter!!.itemCount)
        assertEquals(View.VISIBLE, recycler.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.null_layout).visibility)
        assertEquals(RefreshState.None, a.findViewById<SmartRefreshLayout>(R.id.refreshLayout).state)
    }

    @Test
    fun deviceListsKeepTheirRowsWhenALaterPageFailsOrComesBackEmpty() {
        signIn()
        assertOpensOnError(OnlineDeviceActivity::class)
        assertOpensOnError(OfflineDeviceActivity::class)
        val off = launch(OfflineDeviceActivity::class)
        pullWithServerDown(off)
        assertRowsKept(off, 3)

        val on = launch(OnlineDeviceActivity::class)
        // a second page as if more devices had been online; it fails, then comes back empty
        on.mNextPageUrl = StubServer.start().apiUrl() + "mobile/wealth/workList?type=online&page=2"
        on.mRefreshLayout.setEnableLoadMore(true)
        pullWithServerDown(on)
        assertRowsKept(on, 3)
        assertTrue(pull(on.mRefreshLayout))
        assertRowsKept(on, 3)
    }

    // ---------------------------------------------------------------- job 4

    @Test
    fun deletingOfflineDevicesFromTheTabReloadsIt() {
        signIn()
        val (_, w) = wealthTab()
        val fm = w.mWealthChildFragment.childFragmentManager
        // Deleting the first offline device, w-10001-d, reloads the tab, which then shows two of
        // the three devices left.
        rowView(w, 5).performLongClick()
        confirm(fm)
        assertEquals(3, (rows(w)[4] as OfflineDeviceTitleModel).offlineDeviceCount)
        assertEquals(listOf("w-10001-e", "w-10001-f"), rows(w).filterIsInstance<OfflineDeviceModel>().map { it.offlineDeviceWordId })

        // The clean button on the offline title deletes every offline device, leaving 4 rows: the
        // online title, two devices and the more row.
        rowView(w, 4).findViewById<View>(R.id.offline_title_clean).performClick()
        confirm(fm)
        assertTrue(rows(w).none { it is OfflineDeviceTitleModel || it is OfflineDeviceModel })
        assertEquals(4, rows(w).size)
    }

    @Test
    fun deletingInTheOfflineListReloadsItAndTheTabOnResume() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val w = main.get().supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment
        // The tab is paused while OfflineDeviceActivity deletes w-10001-d; on resume it reloads
        // and counts 3 offline devices.
        main.pause()
        val off = launch(OfflineDeviceActivity::class)
        off.mRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        confirm(off.supportFragmentManager)
        assertEquals(listOf("w-10001-e", "w-10001-f", "w-10001-g"), off.mAdapter.items.map { it.offlineDeviceWordId })
        main.resume()
        settle()
        assertEquals(3, (rows(w)[4] as OfflineDeviceTitleModel).offlineDeviceCount)
    }

    // ---------------------------------------------------------------- job 5

    @Test
    fun activityBannersOpenTheirLinksAndCountClicksOrAskToLogIn() {
        signIn()
        val (a, w) = wealthTab()
        val grid = w.mActivityLayout
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, grid.mActivitySpecial.visibility)
        assertEquals(View.GONE, grid.mActivity1.visibility)
        assertEquals("邀请徒弟", grid.mActivitySpecial.text(R.id.title))
        assertEquals("去邀请", grid.mActivitySpecial.text(R.id.button))
        assertEquals("挖矿教程", grid.mActivity2.text(R.id.title))
        assertEquals("算力计算器", grid.mActivity4.text(R.id.title))

        // Banner clicks are counted under MainActivity's class name with the banner title; the
        // count is read first so only the difference is checked.
        val before = TCAgent.getEventCount(MainActivity::class.java.name, "邀请徒弟")
        tap(a, grid.mActivitySpecial)
        assertEquals(site + "page/invite.html", a.opened(WebViewActivity::class).getStringExtra(WebViewActivity.INTENT_URL_KEY))
        assertEquals(before + 1, TCAgent.getEventCount(MainActivity::class.java.name, "邀请徒弟"))
        tap(a, grid.mActivity4)
        a.opened(ForceCalculatorActivity::class)

        // The uid is cleared without a reload, so the login check must happen when the banner is
        // tapped.
        AccountManager.instance.uid = "" // logged out meanwhile
        tap(a, grid.mActivity2)
        a.opened(LoginActivity::class)
    }

    // ---------------------------------------------------------------- job 6

    @Test
    fun accountDetailShowsTotalsAndPagedHistory() {
        signIn()
        val (a, w) = wealthTab()
        tap(a, w.mAccountDetail)
        // The activity is launched with the intent the tab opened, as it would be started from the
        // tab.
        val d = launch(AccountDetailActivity::class, a.opened(AccountDetailActivity::class))
        // Earnings equal balance plus withdrawals: 5580.21 + 17019.79 = 22600.00 CNY and 0.0123456
        // + 0.0376544 = 0.05 BTC.
        assertEquals("22600.00", d.mTotalEarnings.text.toString())
        assertEquals("0.05", d.mTotalEarningsBTC.text.toString())
        assertEquals("17019.79", d.mTotalWithdraw.text.toString())
        assertEquals("0.0376544", d.mTotalWithdrawBTC.text.toString())
        assertEquals("5580.21", d.mAccountBalance.text.toString())
        assertEquals("0.0123456", d.mAccountBalanceBTC.text.toString())
        assertEquals(3, d.mAdapter.itemCount)
        assertEquals(View.VISIBLE, d.mRecycler.visibility)
        assertTrue(pull(d.mRefreshLayout))
        // A true pull adds the second page's two rows to the first three; a further pull is
        // asserted false.
        assertEquals(listOf("+0.0002 BTC", "+0.0001 BTC", "+0.0002 BTC", "-0.005 BTC", "+0.0003 BTC"), d.mAdapter.items.map { it.desc })
        assertFalse(pull(d.mRefreshLayout))
    }

    @Test
    fun accountDetailKeepsItsRowsWhenTheNextPageFails() {
        signIn()
        val d = launch(AccountDetailActivity::class)
        pullWithServerDown(d)
        assertRowsKept(d, 3)
        // After the failed pull the same next page still loads, giving 5 rows.
        assertTrue(pull(d.mRefreshLayout))
        assertEquals(5, d.mAdapter.itemCount)
    }

    // ---------------------------------------------------------------- job 7

    @Test
    fun redPacketsShowCountRowsAndTheActivityDialog() {
        signIn()
        val (main, _) = wealthTab()
        // Red packets are reached from the my tab's apprentice_red_packet entry.
        myTab(main).findViewById<View>(R.id.apprentice_red_packet).performClick()
        val r = launch(RedPacketActivity::class, main.opened(RedPacketActivity::class))
        // The hint joins two strings: the packet count, 4, and the count of packets not yet
        // active, 2.
        assertEquals(r.getString(R.string.count_red_packet, "4") + r.getString(R.string.no_activity_red_packet, "2"),
                r.mRedPacketHint.text.toString())
        assertEquals(3, r.mAdapter.itemCount)
        assertTrue(pull(r.mRefreshLayout))
        assertEquals(4, r.mAdapter.itemCount)
        assertEquals(listOf(false, false, true, true), r.mAdapter.items.map { it.isActive })
        assertFalse(pull(r.mRefreshLayout))
        // rows waiting for activation are drawn in the active colour
        val holder = r.mAdapter.createViewHolder(r.findViewById(R.id.recycler), 0)
        // The same holder is bound to active row 2, drawn in color_51ae1e, and then to row 0,
        // drawn in grey.
        r.mAdapter.bindViewHolder(holder, 2)
        assertEquals(r.resources.getColor(R.color.color_51ae1e), (holder.getView(R.id.type) as TextView).currentTextColor)
        r.mAdapter.bindViewHolder(holder, 0)
        assertEquals(r.resources.getColor(R.color.device_ability_999999_color), (holder.getView(R.id.type) as TextView).currentTextColor)

        // The action bar's right text opens a MessageDialogFragment explaining activation.
        r.findViewById<View>(R.id.action_bar_right_text).performClick()
        settle()
        val dialog = dialogIn(r.supportFragmentManager)!!
        assertEquals("如何激活徒弟红包", dialog.text(R.id.dialog_title))
        assertEquals("1. 徒弟登录并绑定手机号\n2. 徒弟的设备在线挖矿满 24 小时\n3. 红包自动发放到你的余额", dialog.text(R.id.dialog_msg))
    }

    @Test
    fun redPacketsKeepTheirRowsWhenALaterPageFailsOrComesBackEmpty() {
        signIn()
        val r = launch(RedPacketActivity::class)
        pullWithServerDown(r)
        assertRowsKept(r, 3)
        // Moving the next page to page 3 gives an empty reply, which must not clear the rows
        // either.
        r.mNextPage = r.mNextPage.replace("page=2", "page=3") // past the last page: no rows
        assertTrue(pull(r.mRefreshLayout))
        assertRowsKept(r, 3)
    }

    // ---------------------------------------------------------------- a new user: the empty views

    @Test
    fun newUserSeesEmptyListsHistoryAndRedPackets() {
        // A new user is made through HttpApi: request an SMS token, read the code the server
        // issued for it, log in, and sign in with the uid and token returned.
        val token = call { HttpApi.requestSms("13700000009", it) }.getJSONObject("data").getString("token")
        val user = call { HttpApi.login(token, StubServer.start().smsCodeFor(token)!!, "13700000009", it) }.getJSONObject("data")
        signIn(user.getString("uid"), user.getString("token"), "13700000009")
        val (_, w) = wealthTab()
        // With no balance, the BTC amount shows 0 and the message row is INVISIBLE, so it keeps
        // its space.
        assertEquals("0", w.mWealthBtc.text.toString())
        assertEquals(View.INVISIBLE, w.mWealthMsgLayout.visibility)
        assertEquals(View.VISIBLE, w.mWealthChildFragment.mEmptyLayout.visibility)
        assertEquals(View.GONE, w.mWealthChildFragment.mDeviceLayout.visibility)

        val d = launch(AccountDetailActivity::class)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.null_layout).visibility)
        assertEquals(View.GONE, d.mRecycler.visibility)
        assertEquals("0.00", d.mAccountBalance.text.toString())

        val r = launch(RedPacketActivity::class)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.null_layout).visibility)
        assertEquals(View.GONE, r.mRedPacketHint.visibility)
    }

    // ---------------------------------------------------------------- job 8

    @Test
    fun dashboardAnswersFromTheUsersState() {
        signIn()
        // The dashboard is called directly and must match the tab: a balance of 0.0123456 BTC, 3
        // online and 4 offline devices.
        val data = call { HttpApi.dashboard("10001", it) }.getJSONObject("data")
        // the same balance and devices as the wealth tab shows
        assertEquals("0.0123456", data.getJSONObject("balance").getString("btc"))
        assertEquals(3, data.getInt("onlineWorkNum"))
        assertEquals(4, data.getInt("offlineWorkNum"))
    }
}
