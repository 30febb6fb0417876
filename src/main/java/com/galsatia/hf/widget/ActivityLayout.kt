/*
 * Shows up to four promotional banners in a grid of cells separated by divider lines, and routes
 * taps on them. After inflation, onFinishInflate looks up the cells and dividers and makes this
 * view their shared click listener. bindActivities then hides everything, reveals a layout chosen
 * by list size, and stores each banner in its cell's tag through bindItem. onClick reads that tag
 * back, so a cell only responds once it has been bound. A tap opens the banner link when the link
 * is non-empty and a user id is present; otherwise it starts the login screen.
 */
package com.galsatia.hf.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.LinkHandler
import com.galsatia.hf.model.ActivityBanner

/**
 * 活动宫格
 */
class ActivityLayout : FrameLayout, View.OnClickListener {

    /**
     * Divider views; which of them are visible depends on how many banners were bound.
     */
    lateinit var mVerticalLine: View
    lateinit var mHorizontalLeftLine: View
    lateinit var mHorizontalRightLine: View

    /**
     * Grid cells; mActivitySpecial takes the first slot in the three-banner layout instead of
     * mActivity1 and mActivity3.
     */
    lateinit var mActivity1: View
    lateinit var mActivity2: View
    lateinit var mActivity3: View
    lateinit var mActivity4: View
    lateinit var mActivitySpecial: View

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The child views must already be inflated when this runs, and the lateinit fields cannot be
     * read until it has been called.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mVerticalLine = findViewById(R.id.line)
        mHorizontalLeftLine = findViewById(R.id.left_line)
        mHorizontalRightLine = findViewById(R.id.right_line)
        mActivity1 = findViewById(R.id.activity1)
        mActivity2 = findViewById(R.id.activity2)
        mActivity3 = findViewById(R.id.activity3)
        mActivity4 = findViewById(R.id.activity4)
        mActivitySpecial = findViewById(R.id.activity_special)
        mActivity1.setOnClickListener(this)
        mActivity2.setOnClickListener(this)
        mActivity3.setOnClickListener(this)
        mActivity4.setOnClickListener(this)
        mActivitySpecial.setOnClickListener(this)
    }

    private fun hideAllViews() {
        mActivity1.visibility = View.GONE
        mActivity2.visibility = View.GONE
        mActivity3.visibility = View.GONE
        mActivity4.visibility = View.GONE
        mActivitySpecial.visibility = View.GONE
        mVerticalLine.visibility = View.GONE
        mHorizontalLeftLine.visibility = View.GONE
        mHorizontalRightLine.visibility = View.GONE
    }

    fun bindActivities(activities: List<ActivityBanner>) {
        if (context == null) {
            return
        }
        // Resetting first keeps cells and dividers from an earlier, larger binding from staying
        // visible; any size other than 2, 3 or 4 leaves the whole grid hidden.
        hideAllViews()
        when (activities.size) {
            4 -> {
                mActivity1.visibility = View.VISIBLE
                mActivity2.visibility = View.VISIBLE
                mActivity3.visibility = View.VISIBLE
                mActivity4.visibility = View.VISIBLE
                mVerticalLine.visibility = View.VISIBLE
                mHorizontalLeftLine.visibility = View.VISIBLE
                mHorizontalRightLine.visibility = View.VISIBLE
                bindItem(mActivity1, activities[0])
                bindItem(mActivity2, activities[1])
                bindItem(mActivity3, activities[2])
                bindItem(mActivity4, activities[3])
            }
            // Three banners: the special cell holds the first, with cells 2 and 4 beside it, and
            // only the vertical and right dividers show.
            3 -> {
                mActivitySpecial.visibility = View.VISIBLE
                mActivity2.visibility = View.VISIBLE
                mActivity4.visibility = View.VISIBLE
                mVerticalLine.visibility = View.VISIBLE
                mHorizontalRightLine.visibility = View.VISIBLE
                bindItem(mActivitySpecial, activities[0])
                bindItem(mActivity2, activities[1])
                bindItem(mActivity4, activities[2])
            }
            // Two banners sit side by side in cells 1 and 2, with only the vertical divider shown.
            2 -> {
                mVerticalLine.visibility = View.VISIBLE
                mActivity1.visibility = View.VISIBLE
                mActivity2.visibility = View.VISIBLE
                bindItem(mActivity1, activities[0])
                bindItem(mActivity2, activities[1])
            }
        }
    }

    private fun bindItem(root: View, activityBanner: ActivityBanner) {
        // onClick later casts this tag back to ActivityBanner. Each child lookup tolerates null,
        // so a cell layout without a title, desc, image or button view simply skips that field.
        root.tag = activityBanner
        root.findViewById<TextView>(R.id.title)?.text = activityBanner.title
        root.findViewById<TextView>(R.id.desc)?.text = activityBanner.desc
        val imageView = root.findViewById<ImageView>(R.id.image)
        if (imageView != null) {
            Glide.with(context).load(activityBanner.imageUrl).into(imageView)
        }
        root.findViewById<TextView>(R.id.button)?.text = activityBanner.buttonText
    }

    /**
     * Lists longer than four are cut to their first four only when they are an ArrayList. Any
     * other list type is passed through whole, and with more than four entries bindActivities then
     * shows nothing.
     */
    private fun bindFirstFour(activityList: List<ActivityBanner>) {
        if (activityList.size > 4 && activityList is ArrayList) {
            val firstFour = activityList.subList(0, 4)
            bindActivities(firstFour)
        } else {
            bindActivities(activityList)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        val tag = v.tag
        // Taps are ignored unless the view holds a banner and the context is an Activity, which is
        // the object startActivity is called on below.
        if (context != null && tag != null && tag is ActivityBanner && context is Activity) {
            val link = tag.link
            // 1. 检查是否已登录
            if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(AccountManager.instance.uid)) {
                // 2. 解析 url
                LinkHandler.handleLink(link, context)
                // 3. 统计
                StatisticsUtils.onEvent(context, context.javaClass.name, tag.title)
                // The statistics event is keyed by the hosting class name and the banner title;
                // returning here keeps a handled link from also opening the login screen.
                return
            }
            // 未登录或无链接, 跳转登录页
            val intent = Intent()
            intent.setClass(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
