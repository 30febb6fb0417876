package com.galsatia.hf

import android.app.Activity
import android.os.SystemClock
import android.support.v4.app.FragmentManager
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
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.widget.tab.TabBallGroup
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tendcloud.tenddata.TCAgent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Issue 4: the wealth tab, its device lists, banners, account detail, red packets and dashboard. */
class WealthTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val site get() = StubServer.start().apiUrl().removeSuffix("api/")
    private val started = ArrayList<ActivityController<*>>()

    /** Pauses what the test left resumed, so no screen stays registered on the shared bus. */
    @After
    fun pauseScreens() {
        for (c in started) {
            try {
                c.pause()
            } catch (ignored: RuntimeException) {
            }
        }
    }

    private fun login(uid: String, token: String = "tok-$uid") {
        SPUtils[app, SPUtils.UID] = uid
        SPUtils[app, SPUtils.TOKEN] = token
        AccountManager.instance.uid = uid
    }

    private fun <T : Activity> start(c: Class<T>, intent: android.content.Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(c, intent).setup()
        started.add(controller)
        settle()
        return controller
    }

    private fun wealthTab(): Pair<MainActivity, WealthFragment> {
        val a = start(MainActivity::class.java).get()
        return Pair(a, a.supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment)
    }

    private fun rows(w: WealthFragment) = w.mWealthChildFragment.mAdapter.getDatas()

    private fun rowView(w: WealthFragment, position: Int): View =
            w.mWealthChildFragment.recycler.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun nextStarted(a: Activity) = shadowOf(a).nextStartedActivity

    private fun dialogIn(fm: FragmentManager): MessageDialogFragment? =
            fm.fragments.filterIsInstance<MessageDialogFragment>().lastOrNull { it.isAdded }

    /** Confirms the message dialog open in fm and lets the request and the reload run. */
    private fun confirm(fm: FragmentManager) {
        settle()
        dialogIn(fm)!!.mYesView.performClick()
        settle()
    }

    /** A real touch through the window: the collapsing header must hand it to its buttons. */
    private fun tap(a: Activity, v: View) {
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        val x = loc[0] + v.width / 2f
        val y = loc[1] + v.height / 2f
        val t = SystemClock.uptimeMillis()
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Pulls up the list once the last pull has settled; false when load-more is off. */
    private fun pullUp(refresh: SmartRefreshLayout): Boolean {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val pulled = refresh.autoLoadMore()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        settle()
        return pulled
    }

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
        AccountManager.instance.uid = ""
        val (a, w) = wealthTab()
        assertEquals(View.VISIBLE, w.mNeedLoginLayout.visibility)
        assertEquals(View.GONE, w.mLoginLayout.visibility)
        assertEquals(View.VISIBLE, w.mWealthChildFragment.mEmptyLayout.visibility)
        assertEquals(View.GONE, w.mWealthChildFragment.mDeviceLayout.visibility)
        w.mWealthChildFragment.mEmptyLayout.performClick()
        val web = nextStarted(a)
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(site + "page/empty.html", web.getStringExtra(WebViewActivity.INTENT_URL_KEY))
        tap(a, a.findViewById(R.id.login))
        assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
    }

    @Test
    fun loggedInTabShowsBalanceDevicesAndFadesToolbarIn() {
        login("10001")
        val (a, w) = wealthTab()
        assertEquals(View.VISIBLE, w.mLoginLayout.visibility)
        assertEquals("0.0123456", w.mWealthBtc.text.toString())
        assertEquals("≈5580.21", w.mWealthCny.text.toString())
        assertEquals("BTC", w.mBalanceUnit.text.toString())
        assertEquals(View.VISIBLE, w.mWealthMsgLayout.visibility)
        assertEquals("7.09", w.mWealYesterdayCny.text.toString())
        assertEquals(listOf(OnlineDeviceTitleModel::class, OnlineDeviceModel::class, OnlineDeviceModel::class, MoreModel::class,
                OfflineDeviceTitleModel::class, OfflineDeviceModel::class, OfflineDeviceModel::class, MoreModel::class),
                rows(w).map { it::class })
        assertEquals(a.getString(R.string.miner, "3"), text(rowView(w, 0), R.id.online_title_device_count))
        assertEquals("0.00001568", text(rowView(w, 0), R.id.online_title_profit))
        assertEquals("Etchash - 98 MH/s", text(rowView(w, 0), R.id.online_title_rate1))
        assertEquals("KawPow - 22 MH/s", text(rowView(w, 0), R.id.online_title_rate2))
        assertEquals("书房台式机", text(rowView(w, 1), R.id.online_device_name))
        assertEquals("Etchash - 98 MH/s", text(rowView(w, 1), R.id.online_device_ability0))
        assertEquals("查看全部3台在线设备", text(rowView(w, 3), R.id.online_device_more))
        assertEquals(a.getString(R.string.offline_device, "4"), text(rowView(w, 4), R.id.offline_title_device_count))
        assertEquals("旧笔记本", text(rowView(w, 5), R.id.offline_device_name))
        // the toolbar with the amounts fades in as the header collapses
        val toolbar = a.findViewById<View>(R.id.toolbar)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        w.mAppBarLayout.setExpanded(false, false)
        settle()
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertTrue(toolbar.alpha > 0.99f)
        assertEquals("0.0123456 ≈ 5580.21", text(a.window.decorView, R.id.toolbar_btc_cny))
    }

    @Test
    fun expiredLoginOpensLoginAndEyeTogglesWithoutData() {
        login("10001", "tok-expired")
        val (a, w) = wealthTab()
        assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
        // no data came: hiding and showing again keep the placeholders and do not throw
        w.mEyeView.performClick()
        w.mEyeView.performClick()
        assertEquals(0, w.mEyeView.drawable.level)
        assertEquals("0.00000000", w.mWealthBtc.text.toString())
        assertEquals("≈0.00", w.mWealthCny.text.toString())
    }

    // ---------------------------------------------------------------- job 2

    @Test
    fun eyeAndAmountsMaskAndShowTheBalance() {
        login("10001")
        val (a, w) = wealthTab()
        tap(a, w.mEyeView)
        assertEquals("*.*******", w.mWealthBtc.text.toString())
        assertEquals("****.**", w.mWealthCny.text.toString())
        assertEquals("*.******* ≈ ****.**", w.mToolbarBtcCny.text.toString())
        assertEquals(1, w.mEyeView.drawable.level)
        tap(a, w.mWealthBtc)
        assertEquals("0.0123456", w.mWealthBtc.text.toString())
        assertEquals("≈5580.21", w.mWealthCny.text.toString())
        assertEquals("0.0123456 ≈ 5580.21", w.mToolbarBtcCny.text.toString())
        assertEquals(0, w.mEyeView.drawable.level)
        tap(a, w.mWealthCny)
        assertEquals("****.**", w.mWealthCny.text.toString())
    }

    // ---------------------------------------------------------------- job 3

    @Test
    fun moreRowsOpenDeviceListsThatPageUntilTheEnd() {
        login("10001")
        val (a, w) = wealthTab()
        rowView(w, 3).performClick()
        val online = nextStarted(a)
        assertEquals(OnlineDeviceActivity::class.java.name, online.component!!.className)
        rowView(w, 7).performClick()
        val offline = nextStarted(a)
        assertEquals(OfflineDeviceActivity::class.java.name, offline.component!!.className)

        val on = start(OnlineDeviceActivity::class.java, online).get()
        assertEquals(listOf("书房台式机", "办公室电脑", "游戏本"), on.mAdapter.items.map { it.onlineDevciceName })
        assertFalse(pullUp(on.mRefreshLayout))

        val off = start(OfflineDeviceActivity::class.java, offline).get()
        assertEquals(3, off.mAdapter.itemCount)
        assertTrue(pullUp(off.mRefreshLayout))
        assertEquals(listOf("w-10001-d", "w-10001-e", "w-10001-f", "w-10001-g"), off.mAdapter.items.map { it.offlineDeviceWordId })
        assertEquals("", off.mNextPageUrl)
        assertFalse(pullUp(off.mRefreshLayout))
        assertEquals(4, off.mAdapter.itemCount)
    }

    @Test
    fun recycledRowShowsBothRatesAgain() {
        login("10001")
        val on = start(OnlineDeviceActivity::class.java).get()
        val holder = on.mAdapter.createViewHolder(on.mRecyclerView, 0)
        on.mAdapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.getView(R.id.online_device_ability1).visibility)
        on.mAdapter.bindViewHolder(holder, 2)
        assertEquals(View.VISIBLE, holder.getView(R.id.online_device_ability1).visibility)
        assertEquals("RandomX - 3 KH/s", (holder.getView(R.id.online_device_ability1) as TextView).text.toString())

        val (_, w) = wealthTab()
        val adapter = w.mWealthChildFragment.mAdapter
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
        assertEquals(View.GONE, title.getView(R.id.online_title_rate1).visibility)
        adapter.bindViewHolder(title, 3)
        assertEquals(View.VISIBLE, title.getView(R.id.online_title_rate1).visibility)
        assertEquals("KawPow - 2 MH/s", (title.getView(R.id.online_title_rate1) as TextView).text.toString())
    }

    // ---------------------------------------------------------------- job 4

    @Test
    fun deletingOfflineDevicesFromTheTabReloadsIt() {
        login("10001")
        val (_, w) = wealthTab()
        val fm = w.mWealthChildFragment.childFragmentManager
        rowView(w, 5).performLongClick()
        confirm(fm)
        assertEquals(3, (rows(w)[4] as OfflineDeviceTitleModel).offlineDeviceCount)
        assertEquals(listOf("w-10001-e", "w-10001-f"), rows(w).filterIsInstance<OfflineDeviceModel>().map { it.offlineDeviceWordId })

        rowView(w, 4).findViewById<View>(R.id.offline_title_clean).performClick()
        confirm(fm)
        assertTrue(rows(w).none { it is OfflineDeviceTitleModel || it is OfflineDeviceModel })
        assertEquals(4, rows(w).size)
    }

    @Test
    fun deletingInTheOfflineListReloadsItAndTheTabOnResume() {
        login("10001")
        val main = start(MainActivity::class.java)
        val w = main.get().supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment
        main.pause()
        val offScreen = start(OfflineDeviceActivity::class.java)
        val off = offScreen.get()
        val first = off.mRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        first.performLongClick()
        confirm(off.supportFragmentManager)
        assertEquals(listOf("w-10001-e", "w-10001-f", "w-10001-g"), off.mAdapter.items.map { it.offlineDeviceWordId })
        started.remove(offScreen)
        offScreen.pause()
        main.resume()
        settle()
        assertEquals(3, (rows(w)[4] as OfflineDeviceTitleModel).offlineDeviceCount)
    }

    // ---------------------------------------------------------------- job 5

    @Test
    fun activityBannersOpenTheirLinksAndCountClicksOrAskToLogIn() {
        login("10001")
        val (a, w) = wealthTab()
        val grid = w.mActivityLayout
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, grid.mActivitySpecial.visibility)
        assertEquals(View.GONE, grid.mActivity1.visibility)
        assertEquals("邀请徒弟", text(grid.mActivitySpecial, R.id.title))
        assertEquals("去邀请", text(grid.mActivitySpecial, R.id.button))
        assertEquals("挖矿教程", text(grid.mActivity2, R.id.title))
        assertEquals("算力计算器", text(grid.mActivity4, R.id.title))

        val before = TCAgent.getEventCount(MainActivity::class.java.name, "邀请徒弟")
        tap(a, grid.mActivitySpecial)
        val web = nextStarted(a)
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(site + "page/invite.html", web.getStringExtra(WebViewActivity.INTENT_URL_KEY))
        assertEquals(before + 1, TCAgent.getEventCount(MainActivity::class.java.name, "邀请徒弟"))
        tap(a, grid.mActivity4)
        assertEquals(ForceCalculatorActivity::class.java.name, nextStarted(a).component!!.className)

        AccountManager.instance.uid = ""
        tap(a, grid.mActivity2)
        assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
    }

    // ---------------------------------------------------------------- job 6

    @Test
    fun accountDetailShowsTotalsAndPagedHistory() {
        login("10001")
        val (a, w) = wealthTab()
        tap(a, w.mAccountDetail)
        val intent = nextStarted(a)
        assertEquals(AccountDetailActivity::class.java.name, intent.component!!.className)
        val d = start(AccountDetailActivity::class.java, intent).get()
        assertEquals("22600.00", d.mTotalEarnings.text.toString())
        assertEquals("0.05", d.mTotalEarningsBTC.text.toString())
        assertEquals("17019.79", d.mTotalWithdraw.text.toString())
        assertEquals("0.0376544", d.mTotalWithdrawBTC.text.toString())
        assertEquals("5580.21", d.mAccountBalance.text.toString())
        assertEquals("0.0123456", d.mAccountBalanceBTC.text.toString())
        assertEquals(3, d.mAdapter.itemCount)
        assertEquals(View.VISIBLE, d.mRecycler.visibility)
        assertTrue(pullUp(d.mRefreshLayout))
        assertEquals(listOf("+0.0002 BTC", "+0.0001 BTC", "+0.0002 BTC", "-0.005 BTC", "+0.0003 BTC"), d.mAdapter.items.map { it.desc })
        assertFalse(pullUp(d.mRefreshLayout))
    }

    // ---------------------------------------------------------------- job 7

    @Test
    fun redPacketsShowCountRowsAndTheActivityDialog() {
        login("10001")
        val main = start(MainActivity::class.java).get()
        val tabs = main.findViewById<TabBallGroup>(R.id.main_tab_group)
        tabs.getChildAt(1).performClick()
        settle()
        main.findViewById<View>(R.id.apprentice_red_packet).performClick()
        val intent = nextStarted(main)
        assertEquals(RedPacketActivity::class.java.name, intent.component!!.className)

        val r = start(RedPacketActivity::class.java, intent).get()
        assertEquals(r.getString(R.string.count_red_packet, "4") + r.getString(R.string.no_activity_red_packet, "2"),
                r.mRedPacketHint.text.toString())
        assertEquals(3, r.mAdapter.itemCount)
        assertTrue(pullUp(r.mRefreshLayout))
        assertEquals(4, r.mAdapter.itemCount)
        assertEquals(listOf(false, false, true, true), r.mAdapter.items.map { it.isActive })
        assertFalse(pullUp(r.mRefreshLayout))
        // rows waiting for activation are drawn in the active colour
        val holder = r.mAdapter.createViewHolder(r.findViewById(R.id.recycler), 0)
        r.mAdapter.bindViewHolder(holder, 2)
        assertEquals(r.resources.getColor(R.color.color_51ae1e), (holder.getView(R.id.type) as TextView).currentTextColor)
        r.mAdapter.bindViewHolder(holder, 0)
        assertEquals(r.resources.getColor(R.color.device_ability_999999_color), (holder.getView(R.id.type) as TextView).currentTextColor)

        r.findViewById<View>(R.id.action_bar_right_text).performClick()
        settle()
        val dialog = dialogIn(r.supportFragmentManager)!!
        assertEquals("如何激活徒弟红包", text(dialog.view!!, R.id.dialog_title))
        assertEquals("1. 徒弟登录并绑定手机号\n2. 徒弟的设备在线挖矿满 24 小时\n3. 红包自动发放到你的余额", text(dialog.view!!, R.id.dialog_msg))
    }

    // ---------------------------------------------------------------- a new user: the empty views

    @Test
    fun newUserSeesEmptyListsHistoryAndRedPackets() {
        val token = call { HttpApi.requestSms("13700000009", it) }.getJSONObject("data").getString("token")
        val user = call { HttpApi.login(token, StubServer.start().smsCodeFor(token)!!, "13700000009", it) }.getJSONObject("data")
        login(user.getString("uid"), user.getString("token"))
        val (_, w) = wealthTab()
        assertEquals("0", w.mWealthBtc.text.toString())
        assertEquals(View.INVISIBLE, w.mWealthMsgLayout.visibility)
        assertEquals(View.VISIBLE, w.mWealthChildFragment.mEmptyLayout.visibility)
        assertEquals(View.GONE, w.mWealthChildFragment.mDeviceLayout.visibility)

        val d = start(AccountDetailActivity::class.java).get()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.null_layout).visibility)
        assertEquals(View.GONE, d.mRecycler.visibility)
        assertEquals("0.00", d.mAccountBalance.text.toString())

        val r = start(RedPacketActivity::class.java).get()
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.null_layout).visibility)
        assertEquals(View.GONE, r.mRedPacketHint.visibility)
    }

    // ---------------------------------------------------------------- job 8

    @Test
    fun dashboardAnswersFromTheUsersState() {
        login("10001")
        val data = call { HttpApi.dashboard("10001", it) }.getJSONObject("data")
        assertEquals("0.0123456", data.getJSONObject("balance").getString("btc"))
        assertEquals("0.05", data.getJSONObject("income").getString("btc"))
        assertEquals("0.0376544", data.getJSONObject("withdraw").getString("btc"))
        assertEquals(3, data.getInt("onlineWorkNum"))
        assertEquals(4, data.getInt("offlineWorkNum"))
        call { HttpApi.deleteAllDevice("10001", it) }
        assertEquals(0, call { HttpApi.dashboard("10001", it) }.getJSONObject("data").getInt("offlineWorkNum"))
        val unknown = call { HttpApi.dashboard("99999", it) }
        assertEquals(2, unknown.getJSONObject("status").getInt("code"))
    }
}
