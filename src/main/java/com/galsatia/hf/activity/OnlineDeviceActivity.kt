/*
 * Shows a paged list of devices for the current account, fetched over HTTP and rendered in a
 * RecyclerView inside a load-more layout. onCreate wires the views, shows a loading state and
 * sends the first request. One response handler parses every page, appends rows to a shared list
 * and stores the next-page URL the server returns. Each load-more gesture calls loadMore, which
 * follows that URL until the server sends none, and then load-more is turned off. Success, empty
 * and failure outcomes each end the load-more indicator. They switch the placeholder between data,
 * empty and error views depending on whether any rows exist yet.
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
import com.galsatia.hf.adapter.OnlineDeviceAdapter
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.OnlineDeviceModel
import com.galsatia.hf.model.Rate
import com.galsatia.hf.widget.LoadingErrorLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import org.json.JSONArray
import org.json.JSONObject

@Route(path = "/activity/OnlineDeviceActivity")
class OnlineDeviceActivity : BaseActionBarActivity() {

    /**
     * Holds rows from every page and is never cleared, so each new page is appended after the
     * earlier ones.
     */
    val mDeviceList: MutableList<OnlineDeviceModel> = mutableListOf()
    lateinit var mAdapter: OnlineDeviceAdapter

    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyLayout: LoadingErrorLayout
    lateinit var mRefreshLayout: SmartRefreshLayout

    /**
     * Next-page URL from the last parsed response; it is empty before the first response and after
     * the final page, which loadMore treats as nothing left to fetch.
     */
    var mNextPageUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        val content = getString(R.string.online_device)
        setCustomTitle(content)
        setLeftImage(R.mipmap.action_bar_back, this)
        mRefreshLayout = findViewById(R.id.refreshLayout)
        mRefreshLayout.setOnMultiListener(mSimpleMultiPurposeListener)
        mEmptyLayout = findViewById(R.id.empty_layout)
        mRecyclerView = findViewById(R.id.recycler)
        mEmptyLayout.bindLoadView(mRecyclerView)
        // The loading state stays until the first response switches the placeholder to data, empty
        // or error.
        mEmptyLayout.showLoading()
        mRecyclerView.layoutManager = LinearLayoutManager(this@OnlineDeviceActivity)
        mAdapter = OnlineDeviceAdapter(this@OnlineDeviceActivity, R.layout.wealth_online_device_layout)
        mRecyclerView.adapter = mAdapter
        // Only the first page goes through request; later pages are fetched through mNextPageUrl.
        request("online")
    }

    /**
     * Shared by the first request and every load-more request, so the parsing cannot depend on
     * which call produced the response.
     */
    private val jsonParserHandler = object : JsonHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonObject: JSONObject?) {
            Log.d("baok", "OnlineDeviceActivity:onSuccess:\n" + jsonObject)
            if (jsonObject != null) {
                val dataJsonObject = jsonObject.optJSONObject("data")
                if (dataJsonObject != null) {
                    val workJsonArray = dataJsonObject.optJSONArray("workList")
                    // optString gives an empty string when the key is missing, so a response
                    // without "nextPage" also ends paging.
                    mNextPageUrl = dataJsonObject.optString("nextPage")
                    if (TextUtils.isEmpty(mNextPageUrl)) {
                        // Nothing in this class enables load-more again once it is turned off
                        // here.
                        mRefreshLayout.setEnableLoadMore(false)
                    }
                    // A missing or empty "workList" shows the empty state only when no earlier page
                    // brought rows; a later page keeps them.
                    if (workJsonArray != null && workJsonArray.length() > 0) {
                        for (i in 0 until workJsonArray.length()) {
                            // Entries that are null or are not objects are skipped without adding
                            // a row.
                            val itemJsonObject = workJsonArray.optJSONObject(i)
                            if (itemJsonObject != null) {
                                val onlineDeviceModel = OnlineDeviceModel()
                                val name = itemJsonObject.optString("name")
                                onlineDeviceModel.onlineDevciceName = name

                                // Without a "profit" object, the model keeps whatever profit value
                                // it started with.
                                val profitJsonObject = itemJsonObject.optJSONObject("profit")
                                if (profitJsonObject != null) {
                                    val btcProfit = profitJsonObject.optString("btc")
                                    val cnyProfit = profitJsonObject.optString("cny")
                                    val profit = OnlineDeviceModel.Profit(btcProfit, cnyProfit)
                                    onlineDeviceModel.onlineDevciceProfit = profit
                                }

                                val rateJsonArray = itemJsonObject.optJSONArray("rate")
                                if (rateJsonArray != null) {
                                    // This inner i shadows the outer index only inside this loop,
                                    // so the outer iteration is unaffected.
                                    for (i in 0 until rateJsonArray.length()) {
                                        val rateItemJsonObject = rateJsonArray.optJSONObject(i)
                                        if (rateItemJsonObject != null) {
                                            val algorithm = rateItemJsonObject.optString("algorithm")
                                            val rateValue = rateItemJsonObject.optString("rate")
                                            val rate = Rate(algorithm, rateValue)
                                            onlineDeviceModel.onlineDevciceRateList.add(rate)
                                        }
                                    }
                                }
                                mDeviceList.add(onlineDeviceModel)
                            }
                        }
                        // The adapter receives the whole accumulated list, not just the new page;
                        // for example, after two pages of 10 items it gets all 20.
                        mAdapter.bindData(mDeviceList)
                        mAdapter.notifyDataSetChanged()
                        mRefreshLayout.finishLoadMore()
                        mEmptyLayout.showData()
                    } else {
                        mRefreshLayout.finishLoadMore()
                        if (mDeviceList.isEmpty()) {
                            mEmptyLayout.showNull()
                        }
                    }
                }
            }

        }

        // Array-shaped bodies are ignored, so they neither finish load-more nor change the
        // placeholder.
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonArray: JSONArray?) {
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: String?, error: Throwable?) {
            // A failed later page keeps the rows already shown; a failed first page shows the error.
            mRefreshLayout.finishLoadMore()
            if (mDeviceList.isEmpty()) {
                mEmptyLayout.showError()
            }
        }
    }

    /**
     * Only onLoadMore is overridden; other refresh events keep the base listener's behavior.
     */
    var mSimpleMultiPurposeListener: SimpleMultiListener = object : SimpleMultiListener() {
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            loadMore()
        }
    }

    fun loadMore() {
        if (!TextUtils.isEmpty(mNextPageUrl)) {
            HttpApi.get(mNextPageUrl, jsonParserHandler)
        } else {
            // Without a URL, the load-more indicator is still ended so it does not stay active.
            mRefreshLayout.finishLoadMore()
        }
    }

    /**
     * The same handler parses this response, so it is appended to mDeviceList like any later page.
     */
    fun request(type: String) {
        HttpApi.deviceList(AccountManager.instance.uid, type, jsonParserHandler)
    }
}
