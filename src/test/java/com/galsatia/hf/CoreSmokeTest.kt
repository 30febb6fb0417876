package com.galsatia.hf

import android.support.v7.widget.RecyclerView
import android.view.View
import com.galsatia.hf.activity.OfflineDeviceActivity
import com.galsatia.hf.activity.OnlineDeviceActivity
import com.galsatia.hf.fragment.MyFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.utils.RouterUtils
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.widget.tab.TabBallGroup
import com.tendcloud.tenddata.TCAgent
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CoreSmokeTest : AppTest() {

    @Test
    fun mainTabsSwitchFragments() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val fm = activity.supportFragmentManager
        val wealth = fm.findFragmentByTag("main_tab_0")
        assertTrue(wealth is WealthFragment)
        assertFalse(wealth!!.isHidden)
        val group = activity.findViewById<TabBallGroup>(R.id.main_tab_group)
        assertEquals(2, group.childCount)
        group.getChildAt(1).performClick()
        settle()
        val my = fm.findFragmentByTag("main_tab_1")
        assertTrue(my is MyFragment)
        assertFalse(my!!.isHidden)
        assertTrue(wealth.isHidden)
        group.getChildAt(0).performClick()
        settle()
        assertFalse(wealth.isHidden)
        assertTrue(my.isHidden)
    }

    @Test
    fun wealthListLoadsForStoredUid() {
        SPUtils[RuntimeEnvironment.application, SPUtils.UID] = "10001"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val wealth = activity.supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment
        val recycler = wealth.mWealthChildFragment.recycler
        println("wealth rows: " + recycler.adapter!!.itemCount + " btc=" + wealth.mWealthBtc.text)
        assertTrue(recycler.adapter!!.itemCount > 0)
        assertEquals(View.VISIBLE, wealth.mLoginLayout.visibility)
    }

    @Test
    fun routerOpensAnnotatedActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        RouterUtils.openPage(RouterUtils.PAGE_ONLINE_DEVICE_ACTIVITY, activity)
        assertEquals(OnlineDeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        RouterUtils.openPage(RouterUtils.PAGE_OFFLINE_DEVICE_ACTIVITY + "?a=b", activity)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OfflineDeviceActivity::class.java.name, next.component!!.className)
        assertEquals("b", next.getStringExtra("a"))
        RouterUtils.openPage("/activity/NoSuchActivity", activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun onlineDeviceListLoads() {
        SPUtils[RuntimeEnvironment.application, SPUtils.UID] = "10001"
        com.galsatia.hf.account.AccountManager.instance.uid = "10001"
        val activity = Robolectric.buildActivity(OnlineDeviceActivity::class.java).setup().get()
        settle()
        println("online rows: " + activity.mAdapter.itemCount)
        assertTrue(activity.mAdapter.itemCount > 0)
    }

    @Test
    fun statisticsCountEvents() {
        StatisticsUtils.onEvent(RuntimeEnvironment.application, "core_evt", "l")
        assertEquals(1, TCAgent.getEventCount("core_evt"))
        assertEquals(1, TCAgent.getEventCount("core_evt", "l"))
    }
}
