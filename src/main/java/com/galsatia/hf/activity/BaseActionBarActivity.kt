/*
 * Gives activities a custom action bar. onCreate can first paint the status bar and action bar
 * white, then installs R.layout.actionbar as the bar's custom view and keeps its title, title
 * layout, left image, right image and right text in fields. Subclasses then call the setters to
 * fill in the title and buttons. By default the left image finishes the activity through onClick.
 */
package com.galsatia.hf.activity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galsatia.hf.R

open class BaseActionBarActivity : BaseActivity(), View.OnClickListener {
    /**
     * This flag is read only inside onCreate, so a subclass must set it to false before
     * super.onCreate runs (for example in its initializer) to skip the white default.
     */
    var showDefaultStatusBar = true

    lateinit var mActionBarLeft: ImageView

    lateinit var mActionBarRight: ImageView

    lateinit var mTitleView: TextView

    lateinit var mActionBarRightText: TextView

    lateinit var mActionBarLayout: View

    /**
     * initActionBar registers this listener only on the left image, so every other id reaches the
     * empty branch; setLeftImage replaces this finish behaviour.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.action_bar_left_img -> {
                finish()
            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run first because it creates mImmersionBar, which setActionBarBackGround
        // reaches through setStatusBarColor.
        super.onCreate(savedInstanceState)
        if (showDefaultStatusBar) {
            setActionBarBackGround(R.color.white)
        }
        initActionBar()
    }

    /**
     * If supportActionBar is null, nothing is bound and the lateinit view fields stay unset, so
     * the setters below would throw.
     */
    private fun initActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayShowCustomEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.elevation = 0f
            supportActionBar!!.setCustomView(R.layout.actionbar)
            // The ids below are looked up inside this inflated custom view, not in the activity's
            // content layout.
            val actionBarView: View = supportActionBar!!.customView
            mActionBarLayout = actionBarView.findViewById(R.id.action_bar_title_layout)
            mActionBarLeft = actionBarView.findViewById(R.id.action_bar_left_img)
            mActionBarLeft.setOnClickListener(this)
            mActionBarRight = actionBarView.findViewById(R.id.action_bar_right_img)
            mActionBarRightText = actionBarView.findViewById(R.id.action_bar_right_text)
            mTitleView = actionBarView.findViewById(R.id.action_bar_title)
            // Remove the toolbar's default content insets so the custom view fills it
            (actionBarView.parent as Toolbar).setContentInsetsAbsolute(0, 0)
        }
    }

    /**
     * resid is a string resource, while color is a colour value passed straight to setTextColor,
     * not a resource id.
     */
    fun setCustomTitle(resid: Int, color: Int) {
        mTitleView.setText(resid)
        mTitleView.setTextColor(color)
    }

    fun setCustomTitle(str: String) {
        // An empty string leaves the current title in place.
        if (!TextUtils.isEmpty(str)) {
            mTitleView.text = str
        }
    }

    fun setRightImage(id: Int, l: View.OnClickListener) {
        mActionBarRight.setImageResource(id)
        mActionBarRight.setOnClickListener(l)
    }

    fun setLeftImage(id: Int, l: View.OnClickListener) {
        mActionBarLeft.setImageResource(id)
        mActionBarLeft.setOnClickListener(l)
    }

    fun setRightText(resid: Int, l: View.OnClickListener) {
        // Hides the right image so that the text takes its place.
        mActionBarRight.visibility = View.GONE
        mActionBarRightText.text = getString(resid)
        mActionBarRightText.visibility = View.VISIBLE
        mActionBarRightText.setOnClickListener(l)
    }

    /**
     * The colour resource is resolved with getColor for the action bar, but it is handed to the
     * status bar as a resource id.
     */
    fun setActionBarBackGround(@ColorRes id: Int) {
        setStatusBarColor(id)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(id)))
    }
}
