/*
 * Launches MainActivity and checks that the tab group's two children switch between WealthFragment
 * and MyFragment. Both fragments stay in the fragment manager under the tags main_tab_0 and
 * main_tab_1, and switching shows one and hides the other rather than replacing it. Each click or
 * checkIndex call is followed by settle() before visibility is read.
 */
package com.galsatia.hf

import com.galsatia.hf.fragment.MyFragment
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.widget.tab.TabBallGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun startShowsWealthTabAndTabsSwitchFragments() {
        val activity = launch(MainActivity::class)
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
        // The same wealth instance is hidden, not removed, so the reference taken at the start
        // stays valid for the later checks.
        assertTrue(wealth.isHidden)
        group.getChildAt(0).performClick()
        settle()
        assertFalse(wealth.isHidden)
        assertTrue(my.isHidden)
        // a tab chosen by its index, as the app opens the wealth tab
        group.checkIndex(1)
        settle()
        assertFalse(my.isHidden)
    }
}
