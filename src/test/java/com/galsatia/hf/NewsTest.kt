/*
 * Drives InformationFragment inside a bare FragmentActivity, and WebViewActivity, against
 * StubServer. host() adds the fragment and settles so the first page is loaded. rows() lays the
 * RecyclerView out so every row has a holder to read. The tests pull the refresh layout up for the
 * next page and down for updates, and stop the server to force failures. They then read toasts,
 * which of the loading, error and empty layouts shows, and the grey title colour that marks a
 * topic as read.
 */
package com.galsatia.hf

import android.content.Intent
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.adapter.InformationAdapter
import com.galsatia.hf.fragment.InformationFragment
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.server.StubServer
import com.scwang.smart.refresh.layout.constant.RefreshState
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.net.URI

/** Issue 8, jobs 1 and 2: the news list (InformationFragment, hosted by an activity) and WebViewActivity. */
class NewsTest : AppTest() {

    @Before
    fun runTasksInline() {
        // The topic list is parsed in an AsyncTask; run it where it is started so settle() sees its end.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun host(): InformationFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = InformationFragment()
        // commitNow creates the fragment's views at once; calling host() again builds a fresh list
        // that reads the same stored read flags.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle()
        return fragment
    }

    /** The rows as shown: title and whether it is greyed as read. */
    private fun rows(f: InformationFragment): List<Pair<String, Boolean>> {
        val rv = f.recyclerView
        // An exact 1080 by 8000 px size lays every row of these tests out at once; a row left
        // without a holder would make findViewHolderForAdapterPosition return null and the cast
        // fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return (0 until f.adapter.itemCount).map {
            val title = (rv.findViewHolderForAdapterPosition(it) as InformationAdapter.InformationHolder).title
            // A row counts as read only when its title colour equals #999999.
            title.text.toString() to (title.currentTextColor == Color.parseColor("#999999"))
        }
    }

    /**
     * Only VISIBLE counts as shown, so GONE and INVISIBLE both read as hidden.
     */
    private fun shown(f: InformationFragment, id: Int) = f.loadingErrorLayout.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listPagesAndRefreshesWithUpdateCount() {
        val f = host()
        val newest = listOf("提现到账时间说明", "夏季矿机散热指南", "CPU 也能挖矿：RandomX 简介")
        assertEquals(newest, rows(f).map { it.first })
        assertFalse(shown(f, R.id.loading_layout))
        assertEquals(View.VISIBLE, f.refreshLayout.visibility)

        // Pulling up loads the second page, which appends two older topics after the three newest.
        pull(f.refreshLayout)
        assertEquals(newest + listOf("显卡挖矿的电费怎么算", "比特币全网算力创新高"), rows(f).map { it.first })
        pull(f.refreshLayout) // no next page: nothing more, and the footer stops
        assertEquals(5, f.adapter.itemCount)
        assertEquals(RefreshState.None, f.refreshLayout.state)

        // Pulling down with nothing new on the server gives the no_update toast and leaves all
        // five rows in place.
        pull(f.refreshLayout, up = false)
        assertEquals(app.getString(R.string.no_update), ShadowToast.getTextOfLatestToast())
        assertEquals(5, f.adapter.itemCount)
        assertEquals(RefreshState.None, f.refreshLayout.state)

        // With one topic added, the refresh toast reports 1 and the list becomes three rows: the
        // new topic followed by the first two of the earlier newest.
        StubServer.start().addTopic("新矿池上线", "HF公告")
        pull(f.refreshLayout, up = false)
        assertEquals(app.getString(R.string.information_update, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("新矿池上线") + newest.take(2), rows(f).map { it.first })
        assertEquals(RefreshState.None, f.refreshLayout.state)
    }

    @Test
    fun openingTopicShowsItsPageAndItStaysRead() {
        val f = host()
        // Opening the second row starts WebViewActivity with the topic page resolved against the
        // server root, and only that row turns grey.
        f.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(URI(StubServer.start().apiUrl()).resolve("/page/topic.html?id=t4").toString(),
                f.activity!!.opened(WebViewActivity::class).getStringExtra(WebViewActivity.INTENT_URL_KEY))
        assertEquals(listOf(false, true, false), rows(f).map { it.second })
        // the read flag is kept in the database: a new list shows the topic read
        assertEquals(listOf(false, true, false), rows(host()).map { it.second })
    }

    @Test
    fun failureAndEmptyReplyStopSpinnerAndLoading() {
        val f = host()
        // With the server stopped, the refresh fails with status code 0, the spinner stops and the
        // error layout shows.
        StubServer.start().stop()
        pull(f.refreshLayout, up = false)
        assertEquals("statusCode = 0", ShadowToast.getTextOfLatestToast())
        assertEquals(RefreshState.None, f.refreshLayout.state)
        assertTrue(shown(f, R.id.error_layout))

        // With no topics on the server, tapping the error layout retries and ends on the empty
        // layout with no rows.
        StubServer.start().clearTopics()
        f.loadingErrorLayout.findViewById<View>(R.id.error_layout).performClick() // retry
        settle()
        assertFalse(shown(f, R.id.loading_layout))
        assertTrue(shown(f, R.id.null_layout))
        assertEquals(0, f.adapter.itemCount)
    }

    @Test
    fun webPageOpensServedUrlWithItsTitleAndEmptyUrlCloses() {
        val url = URI(StubServer.start().apiUrl()).resolve("/page/hello.html").toString()
        val activity = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.INTENT_URL_KEY, url)).setup().get()
        val web = activity.mWebView
        val shadow = shadowOf(web)
        assertEquals(url, shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // a secure page loads no plain-http script or resource
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // Robolectric's WebView has no engine: fetch the page and hand its title over as the engine would
        val html = HttpClient.instance.client().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
        val title = html.substringAfter("<title>").substringBefore("</title>")
        shadow.webChromeClient.onReceivedTitle(web, title)
        assertEquals("Hello HF", activity.mTitleView.text.toString())

        // An empty URL extra makes the activity finish during setup.
        val closed = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.INTENT_URL_KEY, "")).setup().get()
        assertTrue(closed.isFinishing)
    }
}
