package com.galsatia.hf

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.RadioGroup
import com.galsatia.hf.activity.BaseActivity
import com.galsatia.hf.fragment.MyFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.widget.tab.TabBallDataProvider
import com.galsatia.hf.widget.tab.TabBallGroup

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
        val index = savedInstanceState?.getInt(KEY_TAB, TabBallDataProvider.Fragments.FRAGMENT_FORTUNE)
                ?: TabBallDataProvider.Fragments.FRAGMENT_FORTUNE
        mTabGroup.checkIndex(index.coerceAtLeast(0))
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        showTab(checkedId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, mCurrentTab)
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

    private fun createFragment(fragmentId: Int): Fragment? = when (fragmentId) {
        TabBallDataProvider.Fragments.FRAGMENT_FORTUNE -> WealthFragment()
        TabBallDataProvider.Fragments.FRAGMENT_MY_SELF -> MyFragment()
        else -> null
    }

    private fun tagOf(fragmentId: Int) = "main_tab_$fragmentId"

    companion object {
        const val KEY_TAB = "main_tab"
    }
}
