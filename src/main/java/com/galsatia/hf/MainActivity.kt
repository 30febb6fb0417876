package com.galsatia.hf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.widget.RadioGroup
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.BaseActivity
import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.bus.ImplicitLoginModel
import com.galsatia.hf.fragment.MyFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.widget.tab.TabBallDataProvider
import com.galsatia.hf.widget.tab.TabBallGroup
import com.squareup.otto.Subscribe

/**
 * The launcher: a content frame above a tab group. Tab 0 shows [WealthFragment], tab 1
 * [MyFragment]; the fragments are kept and only shown or hidden when the tab changes.
 */
class MainActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {

    lateinit var mTabGroup: TabBallGroup
    lateinit var mTabDataProvider: TabBallDataProvider

    /** The fragment id (TabBallDataProvider.Fragments) of the tab shown, -1 before the first. */
    var mCurrentTab = -1
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tabs' fragments draw their own headers under the status bar.
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        mTabDataProvider = TabBallDataProvider(this)
        mTabGroup = findViewById(R.id.main_tab_group)
        mTabGroup.setFactory(mTabDataProvider)
        mTabGroup.initTabs(mTabDataProvider.tabBallItems)
        mTabGroup.setOnCheckedChangeListener(this)
        mTabGroup.checkIndex(TabBallDataProvider.Fragments.FRAGMENT_FORTUNE)
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        showTab(checkedId)
    }

    override fun onResume() {
        super.onResume()
        EventBus.ottoBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.ottoBus.unregister(this)
    }

    /**
     * The stored user was checked again at start (ImplicitLogin): a refused user is logged out in
     * every tab, otherwise the shown tab shows the outcome.
     */
    @Subscribe
    fun onImplicitLogin(event: ImplicitLoginModel) {
        if (TextUtils.isEmpty(SPUtils.get(this, SPUtils.UID, "") as String)) {
            loggedOut()
        } else {
            refreshTab(mCurrentTab)
        }
    }

    /** MyFragment starts SettingActivity through this activity; RESULT_OK means it logged out. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTING && resultCode == Activity.RESULT_OK) {
            loggedOut()
        }
    }

    /** Forgets the account in memory and shows every tab logged out. */
    private fun loggedOut() {
        AccountManager.instance.phone = ""
        AccountManager.instance.uid = ""
        for (item in mTabDataProvider.tabBallItems) {
            refreshTab(item.fragmentId)
        }
    }


    /**
     * Shows the fragment of the tab (adding it the first time) and hides the others.
     */
    fun showTab(fragmentId: Int) {
        if (fragmentId == mCurrentTab) {
            return
        }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        for (item in mTabDataProvider.tabBallItems) {
            if (item.fragmentId == fragmentId) {
                continue
            }
            val other = fm.findFragmentByTag(tagOf(item.fragmentId))
            if (other != null && !other.isHidden) {
                other.userVisibleHint = false
                transaction.hide(other)
            }
        }
        var fragment = fm.findFragmentByTag(tagOf(fragmentId))
        if (fragment == null) {
            fragment = createFragment(fragmentId) ?: return
            fragment.userVisibleHint = true
            transaction.add(R.id.main_content, fragment, tagOf(fragmentId))
        } else {
            fragment.userVisibleHint = true
            transaction.show(fragment)
        }
        transaction.commitAllowingStateLoss()
        mCurrentTab = fragmentId
    }

    /**
     * Shows the current login state again in a tab's fragment, if it exists: the wealth tab
     * requests its page anew, the others build their views again.
     */
    private fun refreshTab(fragmentId: Int) {
        val fragment = supportFragmentManager.findFragmentByTag(tagOf(fragmentId)) ?: return
        if (fragment is WealthFragment) {
            if (fragment.view != null) {
                fragment.request()
            }
        } else {
            supportFragmentManager.beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss()
        }
    }

    private fun createFragment(fragmentId: Int): Fragment? = when (fragmentId) {
        TabBallDataProvider.Fragments.FRAGMENT_FORTUNE -> WealthFragment()
        TabBallDataProvider.Fragments.FRAGMENT_MY_SELF -> MyFragment()
        else -> null
    }

    private fun tagOf(fragmentId: Int) = "main_tab_$fragmentId"

    companion object {
        /** The request code under which MyFragment starts SettingActivity. */
        const val REQUEST_SETTING = 0x0
    }
}
