package com.galsatia.hf

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.fragment.WealthFragment
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.widget.tab.TabBallGroup
import com.galsatia.hf.wxapi.WXEntryActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.squareup.otto.Bus
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.net.URL
import java.time.Duration
import kotlin.reflect.KClass

/**
 * Runs the app under Robolectric against the stand-in server of stubs/server, started before the
 * application is created and seeded anew after each test; holds the helpers the tests share.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start()
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Re-seeds the server and clears what Robolectric keeps across tests: the account and the bus. */
    @After
    fun resetServer() {
        StubServer.start().reset()
        AccountManager.instance.apply { uid = ""; phone = ""; aliPay = ""; bindAliPay = false }
        // screens a test left resumed are still registered on the shared Otto bus
        for (name in listOf("handlersByType", "producersByType")) {
            val field = Bus::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(EventBus.ottoBus) as MutableMap<*, *>).clear()
        }
    }

    /** Runs the main looper until no request is under way and nothing is left to run. */
    fun settle() {
        val dispatcher = HttpClient.instance.client().dispatcher()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle) {
                return
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("requests still under way after 10 s")
    }

    /** Settles again and again until [done] holds, for work that runs off the main looper. */
    fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met after 10 s")
            Thread.sleep(10)
        }
    }

    /** Waits until no request is under way, leaving the replies unhandled on the main looper. */
    fun awaitReplies() {
        val dispatcher = HttpClient.instance.client().dispatcher()
        val end = System.currentTimeMillis() + 10_000
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    /** Runs the main looper over [millis] of clock time (0: what is due now). */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Stores a user as logged in, where login stores it and where the screens read it. */
    fun signIn(uid: String = "10001", token: String = "tok-$uid",
               phone: String = if (uid == "10002") "13900000002" else "13800000001") {
        SPUtils[app, SPUtils.UID] = uid
        SPUtils[app, SPUtils.TOKEN] = token
        SPUtils[app, SPUtils.PHONE] = phone
        AccountManager.instance.uid = uid
        AccountManager.instance.phone = phone
    }

    /** Asks the stand-in server directly (without the app's token), to set or read its state. */
    fun server(path: String, query: String = "uid=10001"): JSONObject =
            JSONObject(URL(StubServer.start().apiUrl() + path + "?" + query).readText())

    /** The accounts a user has bound, by type, as the server holds them. */
    fun boundAccounts(uid: String = "10001"): Map<String, JSONObject> {
        val rows = server("mobile/accountBindInfo", "uid=$uid").getJSONArray("data")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString("type") }
    }

    /** Creates, starts and resumes [cls] and lets its requests finish. */
    fun <T : Activity> launch(cls: KClass<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls.java, intent).setup().get().also { settle() }

    /** Opens MainActivity on its first tab, the wealth tab. */
    fun wealthTab(): Pair<MainActivity, WealthFragment> {
        val main = launch(MainActivity::class)
        return Pair(main, main.supportFragmentManager.findFragmentByTag("main_tab_0") as WealthFragment)
    }

    /** Switches MainActivity to its second tab, the "my" tab, and returns its view. */
    fun myTab(main: MainActivity): View {
        main.findViewById<TabBallGroup>(R.id.main_tab_group).getChildAt(1).performClick()
        settle()
        return main.supportFragmentManager.findFragmentByTag("main_tab_1")!!.view!!
    }

    /** The intent this activity started last, checked to open [cls]. */
    fun Activity.opened(cls: KClass<*>): Intent {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(cls.java.name, intent?.component?.className)
        return intent
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Fragment.text(id: Int): String = view!!.text(id)

    fun FragmentActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    /** Robolectric's fingerprint sensor, with or without hardware and enrolled fingers. */
    fun sensor(hardware: Boolean, fingers: Int): ShadowFingerprintManager {
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(hardware)
        sensor.setDefaultFingerprints(fingers)
        return sensor
    }

    /** Pulls a list up (load more) or down (refresh) once its last pull has ended; false if it takes no pull. */
    fun pull(refresh: SmartRefreshLayout, up: Boolean = true): Boolean {
        idle(2000)
        val pulled = if (up) refresh.autoLoadMore() else refresh.autoRefresh()
        idle(2000)
        settle()
        idle(2000)
        return pulled
    }
}

/**
 * Plays the WeChat app, a host absent here, and no more than its part: installs its package (with
 * the signature the WeChat SDK checks) and answers the sign-in request the app sent it by starting
 * the app's wxapi entry, as WeChat does.
 */
object WeChatHost {
    private const val PACKAGE = "com.tencent.mm"

    fun install() {
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        val info = PackageInfo()
        info.packageName = PACKAGE
        info.signatures = arrayOf(Signature(field.get(null) as String))
        info.applicationInfo = ApplicationInfo().also { it.packageName = PACKAGE }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    fun answerSignIn(code: String) {
        val app = RuntimeEnvironment.getApplication()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(PACKAGE, request.component!!.packageName)
        val resp = SendAuth.Resp()
        resp.code = code
        resp.state = SendAuth.Req(request.extras).state
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.content = "weixin://sendresp"
        args.bundle = bundle
        MMessageActV2.send(object : ContextWrapper(app) {
            override fun getPackageName() = PACKAGE
        }, args)
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup().get().isFinishing)
    }
}
