/*
 * Shows a pull-to-refresh list of items, or a tappable empty panel when there are none.
 * onCreateView builds the RecyclerView and its WealthAdatper and sizes the empty panel from the
 * window height. Callers then switch between the two states with bindData and showEmpty. Both
 * methods use lateinit views, so they must not be called before onCreateView has run.
 */
package com.galsatia.hf.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.galsatia.hf.R
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.adapter.WealthAdatper
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.InitUtils
import com.galsatia.hf.utils.SPUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

public class WealthChildFragment : BaseFragment(), View.OnClickListener {
    lateinit var mAdapter: WealthAdatper
    lateinit var recycler: RecyclerView
    lateinit var mDeviceLayout: View
    lateinit var mEmptyLayout: View
    /**
     * Only the empty panel is handled; taps from other views fall through the when without effect.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.empty_layout -> {
                    // Nothing opens when the configured address is empty or the fragment has no
                    // activity.
                    val url = InitUtils.instance.getValueForKey(SPUtils.HOME_EMPTY_URL)
                    if (!TextUtils.isEmpty(url) && activity != null) WebViewActivity.startActivity(
                        activity!!,
                        url
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = attachView(inflater!!, R.layout.wealth_child_fragment_layout)
        val mRefreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        //刷新
        mRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // The pull only ends the refresh animation after 2000 ms; no data is reloaded
                // here.
                refreshlayout.finishRefresh(2000)
            }
        })
        recycler = view.findViewById(R.id.recycler)
        recycler.setNestedScrollingEnabled(false)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.setSmoothScrollbarEnabled(true)

        recycler.setLayoutManager(layoutManager)
        recycler.setHasFixedSize(true)
        // The adapter gets this fragment, possibly so its items can call back into it.
        mAdapter = WealthAdatper(this)
        recycler.setAdapter(mAdapter)
        mDeviceLayout = view.findViewById(R.id.device_layout)
        mEmptyLayout = view.findViewById(R.id.empty_layout)

        // The height is the window height minus 260 dp; for example, a 1920 px window where dp2px
        // gives 780 px leaves a panel 1140 px tall.
        var lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayUtil.getWindowHeight(activity) - DisplayUtil.dp2px(activity, 260f)
        )
        mEmptyLayout.layoutParams = lp
        mEmptyLayout.setOnClickListener(this)
        return view
    }

    /**
     * Shows the list and hides the empty panel, then hands the list to the adapter and redraws
     * every row.
     */
    fun bindData(list: List<Any>) {
        mDeviceLayout.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        mAdapter.bindData(list)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Only swaps visibility; the adapter keeps its previous data, which shows again on the next
     * bindData.
     */
    fun showEmpty() {
        mDeviceLayout.visibility = View.GONE
        mEmptyLayout.visibility = View.VISIBLE
    }

}
