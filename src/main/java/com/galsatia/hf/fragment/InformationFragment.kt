/*
 * Shows a paged news list: the first load, pull-to-refresh and the error view's retry call
 * loadTopics with a time value, while load-more fetches the stored nextPage link. All of these
 * requests report to one TopicListCallback. On success it reads status and data, acts on
 * updateNum, stores nextPage and lastTime, and hands the contents array to a TopicParseTask. That
 * task builds InformationModel objects off the main thread, then closes the active refresh or load
 * indicator, appends to the adapter and switches LoadingErrorLayout between the list and the empty
 * view. A failure shows the status code and the error view.
 */
package com.galsatia.hf.fragment

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import com.gyf.barlibrary.ImmersionBar
import com.galsatia.hf.R
import com.galsatia.hf.adapter.InformationAdapter
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.model.InformationModel
import com.galsatia.hf.widget.LoadingErrorLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Desc : 资讯
 */
class InformationFragment : BaseFragment(), LoadingErrorLayout.OnRefreshListener {

    // 资讯列表
    lateinit var recyclerView: RecyclerView
    /**
     * These lateinit views and the adapter are only assigned in onCreateView; the listener,
     * callback and refresh all read them, so none of them may run before onCreateView.
     */
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var loadingErrorLayout: LoadingErrorLayout
    lateinit var adapter: InformationAdapter

    private lateinit var contentLayout: FrameLayout
    /**
     * 下一页链接
     */
    private var nextPage = ""
    /**
     * 最后更新时间
     */
    private var lastTime = ""

    /**
     * 刷新加载的监听
     */
    private var listener = object : OnRefreshLoadMoreListener {
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            if (!TextUtils.isEmpty(nextPage)) {
                // 请求下一页
                HttpApi.get(nextPage, callback)
            } else {
                // An empty nextPage means the last response gave no further link, so the load-more
                // spinner is closed at once without a request.
                refreshLayout.finishLoadMore()
            }
        }

        override fun onRefresh(refreshLayout: RefreshLayout) {
            // lastTime stays empty until a response sets it, so a refresh before the first
            // successful load sends an empty time.
            loadTopics(lastTime)
        }
    }

    /**
     * One instance serves every request, so it cannot tell which request answered;
     * finishRefreshOrLoad reads the refresh layout's state instead.
     */
    private var callback: JsonCallback = TopicListCallback()

    inner class TopicListCallback : JsonCallback() {

        @SuppressLint("StringFormatMatches")
        override fun onSuccess(response: JSONObject?) {
            // A response that arrives while the fragment has no activity, or that has no status
            // object, is dropped with no view change.
            if (response != null && activity != null) {
                val status = response.optJSONObject("status")
                if (status != null) {
                    // A parsed code of 0 is success; any other code closes the indicator and shows
                    // the empty view.
                    if (JsonStatusUtils.parserStatus(status).code == 0) {
                        // 请求成功
                        val data = response.optJSONObject("data") ?: JSONObject()
                        // A missing updateNum gives -1 and the page is appended as is, as for
                        // load-more pages. With 0 a toast shows, the indicator closes and the list
                        // stays. With 5 the adapter and lastTime are cleared, the toast shows 5,
                        // and the new contents follow.
                        val updateNum = data.optInt("updateNum", -1)
                        when (updateNum) {
                            -1 -> {
                            }
                            0 -> {
                                Toast.makeText(activity
                                        , activity.resources.getString(R.string.no_update)
                                        , Toast.LENGTH_SHORT).show()
                                finishRefreshOrLoad()
                                return
                            }
                            else -> {
                                // 清除数据
                                adapter.clear()
                                // Clearing lastTime lets the check below take this response's
                                // lasttime as the new mark.
                                lastTime = ""
                                Toast.makeText(activity
                                        , activity.resources.getString(R.string.information_update, updateNum)
                                        , Toast.LENGTH_SHORT).show()
                            }
                        }

                        val contents = data.optJSONArray("contents")
                        // optString gives an empty string when nextPage is absent, which ends
                        // load-more. The local name hides the field, so the qualified form below
                        // is needed to write the field.
                        val nextPage = data.optString("nextPage")
                        // lastTime is only filled while empty, so later load-more pages never move
                        // the mark that refresh sends.
                        if (TextUtils.isEmpty(lastTime)) {
                            lastTime = data.optString("lasttime")
                        }
                        this@InformationFragment.nextPage = nextPage
                        // An empty page runs the task too: its end stops the refresh or load and
                        // shows the list or the empty view.
                        TopicParseTask(contents ?: JSONArray()).execute()
                    } else {
                        finishRefreshOrLoad()
                        // 请求数据出错
                        loadingErrorLayout.showNull()
                    }
                }
            }
        }

        override fun onSuccess(response: JSONArray?) {

        }

        override fun onFailure(statusCode: Int) {
            if (activity != null) {
                // The status code is shown raw in a toast. The error view then replaces the list,
                // and its retry goes through refresh.
                Toast.makeText(activity, "statusCode = $statusCode", Toast.LENGTH_SHORT).show()
            }
            finishRefreshOrLoad()
            loadingErrorLayout.showError()
        }

        // On the first load or a retry neither state is active, so this does nothing and
        // LoadingErrorLayout alone reflects progress.
        fun finishRefreshOrLoad() {
            if (refreshLayout.state == RefreshState.Refreshing) {
                refreshLayout.finishRefresh()
            } else if (refreshLayout.state == RefreshState.Loading) {
                refreshLayout.finishLoadMore()
            }
        }

        // As an inner class the task holds the callback and the fragment. It parses in
        // doInBackground and touches views only in onPostExecute.
        inner class TopicParseTask(val list: JSONArray) : AsyncTask<Any?, Any?, Any?>() {

            override fun onPostExecute(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val arrayList = result as ArrayList<InformationModel>
                // The empty check uses the adapter's total count, so an empty page after earlier
                // items still shows the list.
                super.onPostExecute(arrayList)
                finishRefreshOrLoad()
                adapter.addItems(arrayList)
                if (adapter.itemCount == 0) {
                    // 空数据
                    loadingErrorLayout.showNull()
                } else {
                    loadingErrorLayout.showData()
                }
            }

            override fun doInBackground(vararg params: Any?): Any {
                // Runs on a worker thread; the list it returns reaches onPostExecute as an untyped
                // result and is cast back there.
                return parseList()
            }

            private fun parseList(): ArrayList<InformationModel> {
                val topicList = ArrayList<InformationModel>()
                // Entries that are not JSON objects are skipped, and a missing field becomes an
                // empty string through optString.
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i)
                    if (item != null) {
                        val id = item.optString("id")
                        val title = item.optString("title")
                        val source = item.optString("source")
                        val author = item.optString("author")
                        val time = item.optString("time")
                        val img = item.optString("img")
                        val router = item.optString("router")
                        val informationModel = InformationModel()
                        informationModel.iid = id
                        informationModel.title = title
                        informationModel.source = source
                        informationModel.author = author
                        informationModel.time = time
                        informationModel.img = img
                        informationModel.router = router
                        // query() is called on each model here, on the worker thread, before it
                        // joins the list.
                        informationModel.query()
                        topicList.add(informationModel)
                    }
                }
                return topicList
            }

            private fun updateList(topicList: ArrayList<InformationModel>?) {
                super.onPostExecute(topicList)
                finishRefreshOrLoad()
                adapter.addItems(topicList)
                if (adapter.itemCount == 0) {
                    // 空数据
                    loadingErrorLayout.showNull()
                } else {
                    loadingErrorLayout.showData()
                }
            }
        }
    }

    /**
     * The request goes out before the adapter is emptied and nextPage reset; lastTime is left as
     * it is.
     */
    override fun refresh() {
        loadingErrorLayout.showLoading()
        loadTopics("0")
        adapter.clear()
        adapter.notifyDataSetChanged()
        nextPage = ""
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // inflater is asserted non-null and throws if the system passes null.
        val view = attachView(inflater!!, R.layout.fragment_information_layout)
        val informationTitle = view.findViewById<View>(R.id.information_title)
        ImmersionBar.setTitleBar(activity, informationTitle)

        contentLayout = view.findViewById(R.id.content_layout)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        recyclerView = view.findViewById(R.id.recycler)

        val itemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(activity, R.drawable.information_recycler_divider))
        recyclerView.addItemDecoration(itemDecoration)
        adapter = InformationAdapter(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        loadingErrorLayout = view.findViewById(R.id.empty_layout)
        loadingErrorLayout.bindLoadView(refreshLayout)
        loadingErrorLayout.showLoading()
        loadingErrorLayout.setOnRefreshListener(this)

        refreshLayout.setOnRefreshLoadMoreListener(listener)
        // The initial request sends time "0", as refresh does, after the views and listeners are
        // wired so the callback finds them.
        loadTopics("0")
        return view
    }

    /**
     * 根据最后更新时间获取更新列表
     */
    fun loadTopics(lastTime: String) {
        // The URL is HttpApi.API_URL plus mobile/topicList with a time parameter, e.g. "0" from
        // the first load or the stored lastTime from a pull-to-refresh.
        val url = HttpApi.API_URL + "mobile/topicList"
        val params = HttpApi.getParams()
        params.put("time", lastTime)
        HttpClient.instance.get(url, params, callback)
    }

    private fun loadNextPage() {
        if (!TextUtils.isEmpty(nextPage)) {
            // 请求下一页
            HttpApi.get(nextPage, callback)
        } else {
            refreshLayout.finishLoadMore()
        }
    }
}
