/*
 * Calls BaseUtilPackage's methods directly with Callback objects, as a script would. Each js()
 * callback records its answer as name(args) in answers, so the tests compare that list with what a
 * script would receive. module() signs in and builds the module over a bare FragmentActivity with
 * a main-looper Handler. Share dialogs are found by tag and driven through their buttons or
 * listener methods. Requests go to StubServer, and each asynchronous answer is read only after
 * settle() or settleUntil.
 */
package com.galsatia.hf

import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.dialog.ShareDialogFragment
import com.galsatia.hf.rn.rnpackage.BaseUtilPackage
import com.galsatia.hf.server.StubServer
import com.tendcloud.tenddata.TCAgent
import com.umeng.socialize.bean.SHARE_MEDIA
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.net.URI

/**
 * Issue 8, job 3. React Native's engine is absent here, so this example plays the JavaScript side
 * of the native module BaseUtilPackage: it calls each @ReactMethod with callbacks, as a script
 * would through NativeModules.BaseUtilPackage, and prints what the script gets back.
 * Run it alone with: mvn -B test -Dtest=ReactBridgeTest
 */
class ReactBridgeTest : AppTest() {

    /**
     * Every callback in a test appends here, in the order the module answers.
     */
    private val answers = mutableListOf<String>()
    /**
     * Paths are resolved against the api URL; a path with a leading slash replaces the URL's whole
     * path.
     */
    private val site = URI(StubServer.start().apiUrl())

    /** A JavaScript callback: records and prints what the module answers. */
    private fun js(name: String) = Callback { args ->
        val answer = "$name(${args.joinToString()})"
        println("JS <- $answer")
        answers += answer
    }

    private fun module(): Pair<FragmentActivity, BaseUtilPackage> {
        signIn()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        return activity to BaseUtilPackage(ReactApplicationContext(app), activity, Handler(Looper.getMainLooper()))
    }

    private fun dialog(activity: FragmentActivity, tag: String) = activity.fragment(tag) as ShareDialogFragment?

    @Test
    fun javascriptCallsEachReactMethod() {
        val (activity, rn) = module()
        rn.getUid(js("getUid"))
        rn.getPhone(js("getPhone"))
        rn.getToken(js("getToken"))
        // The three getters answer with no settle() in between.
        assertEquals(listOf("getUid(10001)", "getPhone(13800000001)", "getToken(tok-10001)"), answers)

        val page = site.resolve("/page/hello.html").toString()
        rn.startWebActivity(page)
        assertEquals(page, activity.opened(WebViewActivity::class).getStringExtra(WebViewActivity.INTENT_URL_KEY))

        val icon = site.resolve("/page/topic1.png").toString()
        rn.shareWeb("Hello HF", "欢迎使用", page, icon, js("shareWeb.success"), js("shareWeb.error"))
        settle()
        // The share_wx button answers success with the platform name WEIXIN.
        dialog(activity, "share_web")!!.view!!.findViewById<View>(R.id.share_wx).performClick()
        assertEquals("shareWeb.success(WEIXIN)", answers.last())

        rn.shareSingleImageUrl(icon, js("shareSingleImageUrl.success"), js("shareSingleImageUrl.error"))
        settle()
        val single = dialog(activity, "share_image_url")!!
        // the share SDK's other answers, as the platform would give them
        single.onCancel(SHARE_MEDIA.QQ)
        single.onError(SHARE_MEDIA.QQ, IllegalStateException("QQ is not installed"))
        assertEquals(listOf("shareSingleImageUrl.error(onCancel)", "shareSingleImageUrl.error(onError)"), answers.takeLast(2))
        // This dialog is dismissed so that the next lookup by the same tag finds the new dialog.
        single.dismissAllowingStateLoss()
        settle()

        // the small image is drawn onto the big one, saved, and the saved file is shared
        rn.shareImageUrl(icon, site.resolve("/page/topic2.png").toString(), "…", 0, 0,
                js("shareImageUrl.success"), js("shareImageUrl.error"))
        // The image is merged in the background, so the test waits for the dialog instead of
        // settling once.
        settleUntil { dialog(activity, "share_image_url") != null }
        val merged = dialog(activity, "share_image_url")!!
        // The dialog's URL argument is a local file path, and that file must exist.
        assertTrue(File(merged.arguments!!.getString("URL")!!).isFile)
        merged.view!!.findViewById<View>(R.id.share_weibo).performClick()
        assertEquals("shareImageUrl.success(SINA)", answers.last())

        // GET with query parameters and a header; POST with form parameters (a number goes as text)
        rn.httpRequest(site.resolve("/api/mobile/implicitLogin").toString(), "GET", """{"uid":"10001"}""",
                """{"X-Token":"tok-10001"}""", js("httpRequest.success"), js("httpRequest.error"))
        settle()
        // The success answer carries the raw JSON body; stripping the name and parentheses leaves
        // text JSONObject can parse.
        assertEquals("13800000001", JSONObject(answers.last().removeSurrounding("httpRequest.success(", ")"))
                .getJSONObject("data").getString("phone"))
        // Lower-case post is accepted and the numeric uid goes as text; the reply shows one device
        // deleted and three offline devices left.
        rn.httpRequest(site.resolve("/api/deleteOfflineWorker").toString(), "post", """{"uid":10001,"workid":"w-10001-d"}""",
                """{"X-Token":"tok-10001"}""", js("httpRequest.success"), js("httpRequest.error"))
        settle()
        val deleted = JSONObject(answers.last().removeSurrounding("httpRequest.success(", ")")).getJSONObject("data")
        assertEquals(1, deleted.getInt("deleted"))
        assertEquals(3, deleted.getInt("offlineWorkNum"))

        // Counts are read first so that only the difference matters; the key-value call adds one
        // to the plain count as well as to the home count.
        val before = TCAgent.getEventCount("rn_open")
        val home = TCAgent.getEventCount("rn_open", "home")
        rn.onEventKey("rn_open")
        rn.onEventKeyValue("rn_open", "home")
        assertEquals(before + 2, TCAgent.getEventCount("rn_open"))
        assertEquals(home + 1, TCAgent.getEventCount("rn_open", "home"))
    }

    @Test
    fun httpRequestReportsBadInputAndErrors() {
        val (_, rn) = module()
        val api = site.resolve("/api/mobile/implicitLogin").toString()
        val uid = """{"uid":"10001"}"""
        // Each bad input gets an error answer straight away: an empty url or method, PUT, a
        // parameter string that is not JSON, and a header that is not a JSON object, including the
        // array [1].
        rn.httpRequest("", "GET", uid, "", js("ok"), js("error"))
        rn.httpRequest(api, "", uid, "", js("ok"), js("error"))
        rn.httpRequest(api, "PUT", uid, "", js("ok"), js("error"))
        rn.httpRequest(api, "GET", "uid=10001", "", js("ok"), js("error"))
        rn.httpRequest(api, "GET", uid, "X-Token", js("ok"), js("error"))
        rn.httpRequest(api, "POST", uid, "[1]", js("ok"), js("error"))
        assertEquals(listOf("error(url is null)", "error(method is null)", "error(http library not support PUT method)",
                "error(paramJson is bad value)", "error(headerJson is bad value)", "error(headerJson is bad value)"), answers)
        answers.clear()

        // the header is sent: another user's token is refused by the server
        rn.httpRequest(api, "GET", uid, """{"X-Token":"tok-10002"}""", js("ok"), js("error"))
        settle()
        // The request itself succeeds; the refusal is in the body, as status code 2.
        assertEquals(2, JSONObject(answers.single().removeSurrounding("ok(", ")")).getJSONObject("status").getInt("code"))
        rn.httpRequest(site.resolve("/api/no/such/path").toString(), "get", "", "", js("ok"), js("error"))
        settle()
        // A 404 goes to the error callback with the status in its message, and lower-case get is
        // accepted.
        assertEquals("error(error code 404)", answers.last())
    }
}
