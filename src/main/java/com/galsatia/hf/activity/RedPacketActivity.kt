/*
 * Shows a paged list of apprentice red packets fetched from the server, with a hint line giving
 * the packet count. onCreate binds the views, shows the loading state and calls request() for the
 * first page. The shared handler parses every response, appends its rows to mDataList and stores
 * the next-page URL in mNextPage. The load-more gesture calls loadMore(), which fetches that URL
 * with the same handler. The lateinit views must be bound in onCreate before any response arrives.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.adapter.ApprenticeRedPacketAdapter
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.ApprenticeRedPacketModel
import com.galsatia.hf.utils.DialogFragmentUtils
import com.galsatia.hf.widget.LoadingErrorLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import org.json.JSONArray
import org.json.JSONObject

class RedPacketActivity : BaseActionBarActivity() {
  /**
   * Holds the "nextPage" value from the latest response and is used as-is as the URL of the next
   * request; an empty value means there is no further page.
   */
  var mNextPage = ""
  lateinit var mAdapter: ApprenticeRedPacketAdapter
  /**
   * Rows from all pages collect here and are never cleared, so each page is appended after the
   * previous ones; the adapter is rebound to this same list.
   */
  val mDataList = mutableListOf<ApprenticeRedPacketModel>()
  lateinit var mEmptyView: LoadingErrorLayout
  lateinit var mRefreshLayout: SmartRefreshLayout
  lateinit var mRedPacketHint: TextView

  /**
   * Only load-more is handled, so a pull-to-refresh gesture does not reload the list.
   */
  var mSimpleMultiPurposeListener: SimpleMultiListener = object : SimpleMultiListener() {
    override fun onLoadMore(refreshLayout: RefreshLayout) {
      loadMore()
    }
  }

  /**
   * This one handler serves the first page and every later page, which is why parsing always
   * appends rather than replaces.
   */
  private val handler = object : JsonHttpResponseHandler() {
    override fun onSuccess(statusCode:Int,headers:Array<Header>?,jsonObject: JSONObject?) {
      if (jsonObject != null) {
        Log.d("hf_debug","RedPacketActivity:onSuccess:\n"+jsonObject.toString())
        val dataJsonObject = jsonObject.optJSONObject("data")
        if (dataJsonObject != null) {
          mNextPage = dataJsonObject.optString("nextPage")
          // With no next page the load-more gesture is switched off, so loadMore() is not
          // triggered again.
          if (TextUtils.isEmpty(mNextPage)) {
            mRefreshLayout.setEnableLoadMore(false)
          }

          val noActive = dataJsonObject.optString("no_active")
          val prizeNum = dataJsonObject.optString("prize_num")
          // The hint appears only for a non-empty count other than "0". For example, "3" shows the
          // count text, and the no_active text is appended when present; for "0" the visibility is
          // left as it was.
          if (!TextUtils.isEmpty(prizeNum) && !"0".equals(prizeNum)) {
            mRedPacketHint.text = resources.getString(R.string.count_red_packet,prizeNum)
            mRedPacketHint.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(noActive)) {
              mRedPacketHint.append(resources.getString(R.string.no_activity_red_packet,noActive));
            }
          }
          val contentJsonArray = dataJsonObject.optJSONArray("content")
          if (contentJsonArray != null && contentJsonArray.length() > 0) {
            val len = contentJsonArray.length()
            for (i in 0 until len) {
              val itemObject = contentJsonArray.optJSONObject(i)
              if (itemObject != null) {
                val apprenticeRedPacketModel = ApprenticeRedPacketModel()
                apprenticeRedPacketModel.phone = itemObject.optString("mid")
                apprenticeRedPacketModel.title = itemObject.optString("operation")
                apprenticeRedPacketModel.btc = itemObject.optString("btc")
                apprenticeRedPacketModel.typeStr = itemObject.optString("desc")
                apprenticeRedPacketModel.time = itemObject.optString("date")
                // isActive is true only when is_send is exactly "no"; any other value, including a
                // missing key (optString gives ""), yields false.
                apprenticeRedPacketModel.isActive = "no".equals(itemObject.optString("is_send"))
                mDataList.add(apprenticeRedPacketModel)
              }
            }
            // The load-more footer is finished on both the first and later pages before the rows
            // are shown.
            mRefreshLayout.finishLoadMore()
            // The early return skips the empty-state fallback below.
            if (mDataList.size > 0) {
              mAdapter.bindData(mDataList)
              mAdapter.notifyDataSetChanged()
              mEmptyView.showData()
              return
            }
          }
        }
      }
      // Reached on a null body, a missing data object, or a page with no items. A later page keeps
      // the rows already shown.
      mRefreshLayout.finishLoadMore()
      if (mDataList.isEmpty()) {
        mEmptyView.showNull()
      }
    }

    override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {
    }

    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody:String?, error: Throwable?) {
      // A failed first page shows the same empty state as a response with no data; a failed later
      // page keeps the rows already shown.
      mRefreshLayout.finishLoadMore()
      if (mDataList.isEmpty()) {
        mEmptyView.showNull()
      }
    }
  }

  /**
   * The right action-bar text opens the red-packet activation dialog.
   */
  override fun onClick(v: View?) {
    super.onClick(v)
    when (v?.id) {
      R.id.action_bar_right_text -> {
        DialogFragmentUtils.activityRedPacketDialog(supportFragmentManager)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setCustomTitle(getString(R.string.apprentice_redpacket))
    setLeftImage(R.mipmap.action_bar_back, this)
    setRightText(R.string.activate_red_packet,this)
    setContentView(R.layout.activity_apprentice_red_pack)
    val recycler = findViewById<RecyclerView>(R.id.recycler)
    mRedPacketHint = findViewById<TextView>(R.id.redpacket_hint)
    mRefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
    mRefreshLayout.setOnMultiListener(mSimpleMultiPurposeListener)
    mEmptyView = findViewById<LoadingErrorLayout>(R.id.empty_layout)
    mEmptyView.setNullImage(R.mipmap.empty_1)
    mEmptyView.setNullText(getString(R.string.you_have_not_red_packet))
    mEmptyView.bindLoadView(recycler)
    // Loading stays visible until the handler calls showData() or showNull().
    mEmptyView.showLoading()
    recycler.layoutManager = LinearLayoutManager(this)
    val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
    divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.recycler_item_divider)!!)
    recycler.addItemDecoration(divider)
    mAdapter = ApprenticeRedPacketAdapter(this, R.layout.apprentice_redpacket_item)
    recycler.adapter = mAdapter
    request()
  }

  fun loadMore() {
    // mNextPage is empty before the first response arrives and after the last page, and then only
    // the footer is stopped.
    if (!TextUtils.isEmpty(mNextPage)) {
      HttpApi.get(mNextPage, handler)
    } else {
      mRefreshLayout.finishLoadMore()
    }
  }

  fun request() {
    // The first page is requested for the uid of the current account.
    HttpApi.getRedPacket(AccountManager.instance.uid, handler)
  }
}
