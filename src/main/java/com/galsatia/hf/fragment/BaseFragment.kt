/*
 * A base fragment that delays status-bar setup until its view exists and it is visible to the
 * user, tracks resumed state, and gives subclasses a helper for inflating layouts. Setup runs on
 * two paths: onViewCreated marks the view ready and calls onLazyLoad, and setUserVisibleHint
 * records visibility and calls onLazyLoad through onVisible. onLazyLoad builds the ImmersionBar
 * only once both flags are true. The bar is destroyed in onDestroy.
 */
package com.galsatia.hf.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View

import com.gyf.barlibrary.ImmersionBar

open class BaseFragment : Fragment() {

    /**
     * Set true in onResume and false in onPause, so it is true only between those two callbacks.
     */
    var isResume = false

    //是否对用户可见
    protected var mIsVisible: Boolean = false
    /**
     * 是否加载完成
     * 当执行完onViewCreated后即为true
     */
    protected var mIsPrepare: Boolean = false

    /**
     * Set in onViewCreated and never cleared, so every later change to visible sets up the status
     * bar again.
     */
    protected var mIsImmersion: Boolean = false

    /**
     * 沉浸式状态栏
     */
    protected var mImmersionBar: ImmersionBar? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 启用懒加载时，状态栏在View创建之后才初始化
        if (isLazyLoad()) {
            mIsPrepare = true
            // Ready flags are set before onLazyLoad, so a fragment that is already visible sets up
            // its bar here; one that is not yet visible waits for setUserVisibleHint.
            mIsImmersion = true
            onLazyLoad()
        } else if (isImmersionBarEnabled()) {
            initImmersionBar()
        }
    }


    override fun onResume() {
        super.onResume()
        isResume = true
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mImmersionBar != null) {
            mImmersionBar!!.destroy()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reads the hint back after super stores it, then runs onLazyLoad through onVisible
        // whenever the fragment becomes visible.
        if (userVisibleHint) {
            mIsVisible = true
            onVisible()
        } else {
            mIsVisible = false
            onInvisible()

        }
    }

    /**
     * 懒加载
     * 默认开启,fragment为懒加载模式
     */
    protected fun isLazyLoad(): Boolean {
        return true
    }

    /**
     * 是否使用沉浸式状态栏
     * @return true为启用,默认为true
     */
    protected fun isImmersionBarEnabled(): Boolean {
        return true
    }

    protected fun onVisible() {
        onLazyLoad()
    }

    private fun onLazyLoad() {
        if (mIsVisible && mIsPrepare) {
            // Only clears the ready flag; no other work depends on it here.
            mIsPrepare = false
        }
        if (mIsVisible && mIsImmersion && isImmersionBarEnabled()) {
            initImmersionBar()
        }
    }

    open fun initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this).statusBarDarkFont(true)
        mImmersionBar!!.init()
    }

    protected fun onInvisible() {

    }

    /**
     * With no parent passed, the root's layout_ attributes are not applied; callers set layout
     * params themselves if they need them.
     */
    fun attachView(inflater: LayoutInflater, layout: Int): View {
        return inflater.inflate(layout, null, false)
    }
}
