/*
 * Shows an account's earnings, withdrawals and balance in two currencies, plus a paged trade
 * history list. onCreate wires the views and sends the first request. Later pages are fetched when
 * the refresh layout's load-more gesture calls loadMore. Both paths share one response handler,
 * which rewrites the summary texts, stores the next-page link in mNextPage and appends rows to
 * dataList before handing that list to the adapter. The empty layout starts in its loading state,
 * and the handler switches it to the data view or the empty view.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.adapter.DetailAdapter
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.widget.LoadingErrorLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener

import org.json.JSONArray
import org.json.JSONObject

class AccountDetailActivity : BaseActionBarActivity() {

    lateinit var mTotalEarnings: TextView // 总收益;
    lateinit var mTotalWithdraw: TextView // 已提现;
    lateinit var mAccountBalance: TextView // 账户余额;

    lateinit var mTotalEarningsBTC: TextView // 总收益;
    lateinit var mTotalWithdrawBTC: TextView // 已提现;
    lateinit var mAccountBalanceBTC: TextView // 账户余额;

    /**
     * Collects rows from every page received. Nothing in this class clears it, so each response
     * appends after the earlier ones.
     */
    val dataList = mutableListOf<Detail>()

    lateinit var mRefreshLayout: SmartRefreshLayout

    /**
     * Holds the next-page address from the latest response, which loadMore passes as-is to
     * HttpApi.get. An empty value means there is no further page, since optString gives an empty
     * string for a missing key.
     */
    var mNextPage = ""

    lateinit var mEmptyView: LoadingErrorLayout
    lateinit var mRecycler: RecyclerView
    lateinit var mAdapter: DetailAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        showDefaultStatusBar = false
        super.onCreate(savedInstanceState)

        setActionBarBackGround(R.color.color_f19d38)

        setContentView(R.layout.activity_account_detail)

        setCustomTitle(R.string.account_detail, resources.getColor(R.color.white))
        setLeftImage(R.mipmap.action_bar_white_back, this)

        mTotalEarnings = findViewById(R.id.total_earnings)
        mTotalWithdraw = findViewById(R.id.total_withdraw)
        mAccountBalance = findViewById(R.id.account_balance)

        mTotalEarningsBTC = findViewById(R.id.total_earnings_btc)
        mTotalWithdrawBTC = findViewById(R.id.total_withdraw_btc)
        mAccountBalanceBTC = findViewById(R.id.account_balance_btc)

        mRefreshLayout = findViewById(R.id.refreshLayout)
        mRefreshLayout.setOnMultiListener(mSimpleMultiPurposeListener)

        mEmptyView = findViewById(R.id.empty_layout)
        mEmptyView.setNullImage(R.mipmap.empty_1)
        mEmptyView.setNullText(getString(R.string.you_have_not_money))
        mEmptyView.setNullTextHint(getString(R.string.go_to_the_mining))

        mRecycler = findViewById(R.id.recycler)
        // The list stays in the loading state until the response handler calls showData or
        // showNull.
        mEmptyView.bindLoadView(mRecycler)
        mEmptyView.showLoading()

        mRecycler.layoutManager = LinearLayoutManager(this)
        mAdapter = DetailAdapter(this, R.layout.account_detail_item)
        mRecycler.adapter = mAdapter

        request()
    }

    /**
     * Any click that reaches this override closes the screen; the back image was registered with
     * this activity as its listener.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        finish()
    }

    fun request() {
        HttpApi.tradeHistory(AccountManager.instance.uid, jsonParserHandler)
    }

    /**
     * Called on each load-more gesture. When there is no next page, finishLoadMore still has to
     * run so the layout leaves its loading-more state.
     */
    fun loadMore() {
        if (!TextUtils.isEmpty(mNextPage)) {
            HttpApi.get(mNextPage, jsonParserHandler)
        } else {
            mRefreshLayout.finishLoadMore()
        }
    }

    /**
     * The first request and every later page share this handler, so what it shows depends on
     * dataList and mNextPage as left by earlier calls.
     */
    private val jsonParserHandler = object : JsonHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
            Log.d("baok", "AccountDetailActivity:onSuccess:\n" + response)

            response?.let {
                val data = it.optJSONObject("data")
                data?.let {
                    val balance = data.optJSONObject("balance")
                    balance?.let {
                        val btc = balance.optString("btc")
                        val cny = balance.optString("cny")
                        mAccountBalance.text = cny
                        mAccountBalanceBTC.text = btc
                    }

                    val withdraw = data.optJSONObject("withdraw")
                    withdraw?.let {
                        val btc = withdraw.optString("btc")
                        val cny = withdraw.optString("cny")
                        mTotalWithdraw.text = cny
                        mTotalWithdrawBTC.text = btc
                    }

                    val income = data.optJSONObject("income")
                    income?.let {
                        val btc = income.optString("btc")
                        val cny = income.optString("cny")
                        mTotalEarnings.text = cny
                        mTotalEarningsBTC.text = btc
                    }

                    // Replaced on every response. For example, if page one returns a nextPage link
                    // and page two omits it, mNextPage becomes empty and the next loadMore only
                    // stops the spinner.
                    mNextPage = data.optString("nextPage")

                    val tradeHistory = data.optJSONArray("tradeHistory")
                    // A missing or empty array shows the empty state when no earlier page brought
                    // rows, but the summary fields above have already been applied.
                    if (tradeHistory != null && tradeHistory.length() > 0) {

                        val size = tradeHistory.length()
                        for (i in 0 until size) {
                            val item = tradeHistory.optJSONObject(i)

                            // Entries that are not JSON objects give null and are skipped, and
                            // missing fields become empty strings.
                            item?.let {
                                val operation = it.optString("operation")
                                val status = it.optString("status")
                                val desc = it.optString("desc")
                                val date = it.optString("date")

                                dataList.add(Detail(operation, status, desc, date))
                            }
                        }

                        // Once the last page arrives, load-more is switched off so the gesture no
                        // longer triggers.
                        mAdapter.hasNaxtPage = !TextUtils.isEmpty(mNextPage)
                        if (TextUtils.isEmpty(mNextPage)) {
                            mRefreshLayout.setEnableLoadMore(false)
                        }

                        // The whole accumulated list is rebound, and the adapter is then told that
                        // everything changed rather than only the appended range.
                        mAdapter.bindData(dataList)

                        mRefreshLayout.finishLoadMore()

                        mAdapter.notifyDataSetChanged()

                        mEmptyView.showData()
                    } else {
                        mRefreshLayout.finishLoadMore()
                        if (dataList.isEmpty()) {
                            mEmptyView.showNull()
                        }
                    }

                }
            }
        }

        // A response whose body is a JSON array is ignored, so the screen keeps whatever state it
        // had.
        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
        }

        // A failed first page shows the same view as having no records; a failed later page keeps
        // the rows already shown.
        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
            mRefreshLayout.finishLoadMore()
            if (dataList.isEmpty()) {
                mEmptyView.showNull()
            }
        }
    }

    /**
     * Forwards the refresh layout's load-more gesture to loadMore; onCreate registers it on
     * mRefreshLayout.
     */
    var mSimpleMultiPurposeListener: SimpleMultiListener = object : SimpleMultiListener() {
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            loadMore()
        }
    }

    /**
     * One trade history row, holding the four strings exactly as read from the response item.
     */
    data class Detail(
            val operation: String,
            val status: String,
            val desc: String,
            val date: String
    )
}
