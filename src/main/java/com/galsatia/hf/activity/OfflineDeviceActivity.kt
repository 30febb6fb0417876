/*
 * Shows the current account's offline devices as a paged list. onCreate builds the views, shows a
 * loading state and requests the first page of type "offline". One shared response handler serves
 * the first page and every later page: it appends rows to mDeviceList, stores the next-page URL
 * and turns load-more off when there is none. Pulling up calls loadMore, which follows that stored
 * URL. A DeleteOfflineDevice event, received only while the screen is resumed, clears the list and
 * reloads from the first page.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import com.alibaba.android.arouter.facade.annotation.Route
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.adapter.OfflineDeviceAdapter
import com.galsatia.hf.bus.DeleteOfflineDevice
import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.OfflineDeviceModel
import com.galsatia.hf.widget.LoadingErrorLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import com.squareup.otto.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * 离线设备列表
 */
@Route(path = "/activity/OfflineDeviceActivity")
class OfflineDeviceActivity : BaseActionBarActivity() {

    /**
     * Grows across pages, since each successful response appends to it. The adapter is rebound to
     * this same list after every response.
     */
    val mDeviceList: MutableList<OfflineDeviceModel> = ArrayList()
    lateinit var mAdapter: OfflineDeviceAdapter
    /**
     * An empty value means no further page. Each successful response overwrites it, and optString
     * gives an empty string when "nextPage" is absent.
     */
    var mNextPageUrl = ""
    lateinit var mRecyclerView: RecyclerView
    lateinit var mRefreshLayout: SmartRefreshLayout
    lateinit var mEmptyLayout: LoadingErrorLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setCustomTitle(getString(R.string.offline_device_title))
        setLeftImage(R.mipmap.action_bar_back, this)
        setContentView(R.layout.activity_device_list)

        mRefreshLayout = findViewById(R.id.refreshLayout)
        mRefreshLayout.setOnMultiListener(mSimpleMultiPurposeListener)

        mEmptyLayout = findViewById<LoadingErrorLayout>(R.id.empty_layout)
        mRecyclerView = findViewById(R.id.recycler)
        mEmptyLayout.bindLoadView(mRecyclerView)
        mEmptyLayout.showLoading()

        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = OfflineDeviceAdapter(this, R.layout.wealth_offline_device_layout)

        mRecyclerView.adapter = mAdapter

        // Only the first page is requested here; later pages come through loadMore.
        request("offline")
    }

    /**
     * Only the pull-up callback is overridden, so this listener ignores the refresh gesture.
     */
    var mSimpleMultiPurposeListener: SimpleMultiListener = object : SimpleMultiListener() {
        override fun onLoadMore(refreshLayout: RefreshLayout) {//上拉加载
            loadMore()
        }
    }

    @Subscribe
    fun onDeleteOfflineDevice(event: DeleteOfflineDevice) {
        // The handler appends to mDeviceList, so the list is cleared before the first page is
        // requested again; otherwise surviving devices would show twice. Load-more is turned on
        // again, since the reloaded first page may have further pages.
        mDeviceList.clear()
        mRefreshLayout.setEnableLoadMore(true)
        request("offline")
    }

    override fun onResume() {

        super.onResume()
        // Registration lasts only while the screen is resumed, so delete events posted while it is
        // paused do not reach onDeleteOfflineDevice.
        EventBus.ottoBus.register(this)
    }

    override fun onPause() {

        super.onPause()
        EventBus.ottoBus.unregister(this)
    }

    fun loadMore() {
        // With no next page, the load-more indicator is stopped without making any request.
        if (!TextUtils.isEmpty(mNextPageUrl)) {
            HttpApi.get(mNextPageUrl, jsonParserHandler)
        } else {
            mRefreshLayout.finishLoadMore()
        }
    }

    fun request(type: String) {
        HttpApi.deviceList(AccountManager.instance.uid, type, jsonParserHandler)
    }

    /**
     * The same handler takes the first page and later pages and cannot tell them apart, so its
     * results are always appended.
     */
    private val jsonParserHandler = object : JsonHttpResponseHandler() {
        // A response shaped as an array leaves the list and all loading states unchanged.
        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {

        }

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
            Log.d("baok", "OnlineDeviceActivity:onSuccess:" + "\n" + response)
            if (response != null) {
                // A response without a "data" object changes nothing: no rows, no next page and no
                // view state.
                val responseJSONObject = response.optJSONObject("data")
                if (responseJSONObject != null) {
                    val onlineWorks = responseJSONObject.optJSONArray("workList")
                    mNextPageUrl = responseJSONObject.optString("nextPage")
                    // Once disabled here, load-more is switched on again only by
                    // onDeleteOfflineDevice.
                    if (TextUtils.isEmpty(mNextPageUrl)) {
                        mRefreshLayout.setEnableLoadMore(false)
                    }
                    if (onlineWorks != null && onlineWorks.length() > 0) {
                        var i = 0
                        val size = onlineWorks.length()
                        while (i < size) {
                            val contentObject = onlineWorks.optJSONObject(i)
                            // Entries that are not JSON objects are skipped. A missing name or
                            // workid becomes an empty string.
                            if (contentObject != null) {
                                val itemModel = OfflineDeviceModel()
                                val name = contentObject.optString("name")
                                itemModel.offlineDeviceName = name
                                val workId = contentObject.optString("workid")
                                itemModel.offlineDeviceWordId = workId
                                mDeviceList.add(itemModel)
                            }
                            i++
                        }
                    }

                    // Rebinding the whole accumulated list means a first page of 10 followed by a
                    // second page of 10 shows 20 rows.
                    mAdapter.bindData(mDeviceList)
                    mAdapter.notifyDataSetChanged()
                    mRefreshLayout.finishLoadMore()
                    // An empty or missing workList still switches to the data view rather than the
                    // error view.
                    mEmptyLayout.showData()
                }
            }
        }

        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
            // A failed later page keeps the devices already shown; a failed first page shows the
            // error.
            mRefreshLayout.finishLoadMore()
            if (mDeviceList.isEmpty()) {
                mEmptyLayout.showError()
            }
        }
    }
}
