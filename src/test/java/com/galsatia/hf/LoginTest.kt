package com.galsatia.hf

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.AboutActivity
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.activity.RedPacketActivity
import com.galsatia.hf.activity.SettingActivity
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.widget.tab.TabBallGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 3: log in, stay logged in, the "my" tab, settings and about. RSA/NONE/PKCS1Padding comes from Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.ON)
class LoginTest : AppTest() {

    /** A user 10001 stored by an earlier run, before the app starts. */
    class StoredUserApp : MyApp() {
        override fun onCreate() {
            SPUtils[this, SPUtils.UID] = "10001"
            SPUtils[this, SPUtils.TOKEN] = "tok-10001"
            SPUtils[this, SPUtils.NAME] = "13800000001"
            SPUtils[this, SPUtils.PHONE] = "13800000001"
            super.onCreate()
        }
    }

    /** User 10001 stored with a token the server no longer takes. */
    class StaleUserApp : MyApp() {
        override fun onCreate() {
            SPUtils[this, SPUtils.UID] = "10001"
            SPUtils[this, SPUtils.TOKEN] = "tok-old"
            SPUtils[this, SPUtils.PHONE] = "13800000001"
            super.onCreate()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearAccount() {
        AccountManager.instance.uid = ""
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return main
    }

    private fun myTab(main: MainActivity): View {
        main.findViewById<TabBallGroup>(R.id.main_tab_group).getChildAt(1).performClick()
        settle()
        return main.supportFragmentManager.findFragmentByTag("main_tab_1")!!.view!!
    }

    private fun <T : Activity> open(intent: Intent?, cls: Class<T>): T {
        assertEquals(cls.name, intent!!.component!!.className)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        return activity
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun loginFromWealthTabStoresUserAndCloses() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.need_login_layout).visibility)
        main.findViewById<View>(R.id.login).performClick()
        val login = open(shadowOf(main).nextStartedActivity, LoginActivity::class.java)
        type(login, R.id.phone_edit, "13800000001")
        click(login, R.id.send_sms)
        val sms = StubServer.start().lastSms()!!
        assertEquals(login.getString(R.string.send_sms) + 60, text(login, R.id.send_sms))
        type(login, R.id.sms_edit, sms.code)
        click(login, R.id.login)
        assertEquals("10001", SPUtils[app, SPUtils.UID, ""])
        assertEquals("tok-10001", SPUtils[app, SPUtils.TOKEN, ""])
        assertEquals("13800000001", SPUtils[app, SPUtils.NAME, ""])
        assertEquals("13800000001", SPUtils[app, SPUtils.PHONE, ""])
        assertEquals("13800000001", AccountManager.instance.phone)
        assertTrue(login.isFinishing)
        // back on the wealth tab, the user's page is shown
        controller.pause().resume()
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.login_layout).visibility)
    }

    @Test
    fun loginChecksPhoneCodeAndServerAnswer() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val server = StubServer.start()
        // a phone that fails ^1[3-9]\d{9}$ sends nothing and cannot log in
        for (bad in listOf("12800000001", "1380000000", "23800000001")) {
            type(login, R.id.phone_edit, bad)
            login.findViewById<TextView>(R.id.hint_text).text = ""
            click(login, R.id.send_sms)
            assertEquals(login.getString(R.string.phone_num_bad), text(login, R.id.hint_text))
            click(login, R.id.login)
            assertEquals(login.getString(R.string.phone_num_bad), text(login, R.id.hint_text))
        }
        assertTrue(server.sentSms().isEmpty())
        type(login, R.id.phone_edit, "13900000002")
        click(login, R.id.login)
        assertEquals(login.getString(R.string.pls_input_sms_num), text(login, R.id.hint_text))
        type(login, R.id.sms_edit, "1234")
        click(login, R.id.login)
        assertEquals(login.getString(R.string.pls_request_sms_num), text(login, R.id.hint_text))
        click(login, R.id.send_sms)
        val sms = server.lastSms()!!
        // the button counts down and takes no click until the countdown ends
        val button = login.findViewById<TextView>(R.id.send_sms)
        assertFalse(button.isClickable)
        assertEquals(1, server.sentSms().size)
        // a wrong code: the server's message is shown and the screen stays
        type(login, R.id.sms_edit, if (sms.code == "0000") "0001" else "0000")
        click(login, R.id.login)
        assertEquals("验证码错误", text(login, R.id.hint_text))
        assertFalse(login.isFinishing)
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        assertTrue(button.isClickable)
        assertEquals(login.getString(R.string.send_sms), button.text.toString())
    }

    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun storedUserIsLoggedInAgainAtStart() {
        val main = startMain()
        // InitUtils cached the server's settings
        assertEquals("800012345", SPUtils[app, SPUtils.QQ_NUMBER, ""])
        assertEquals("10001", SPUtils[app, SPUtils.UID, ""])
        assertEquals("10001", AccountManager.instance.uid)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.login_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.need_login_layout).visibility)
        // the phone stored at login is the account's phone from the start
        assertEquals("13800000001", AccountManager.instance.phone)
        assertEquals("13800000001", myTab(main).findViewById<TextView>(R.id.user_name).text.toString())
    }

    @Test
    @Config(application = LoginTest.StaleUserApp::class)
    fun refusedStoredUserIsLoggedOutAndWealthTabAsksForLogin() {
        val main = startMain()
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        assertEquals("", SPUtils[app, SPUtils.TOKEN, ""])
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.need_login_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.login_layout).visibility)
    }

    @Test
    fun myTabLoggedOutLeadsToLogin() {
        val main = startMain()
        val my = myTab(main)
        assertEquals(main.getString(R.string.click_login), my.findViewById<TextView>(R.id.user_name).text.toString())
        my.findViewById<View>(R.id.header_layout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        my.findViewById<View>(R.id.apprentice_red_packet).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun myTabLoggedInOpensItsPages() {
        val main = startMain()
        val my = myTab(main)
        val shadow = shadowOf(main)
        my.findViewById<View>(R.id.header_layout).performClick()
        assertNull(shadow.nextStartedActivity)
        my.findViewById<View>(R.id.apprentice_red_packet).performClick()
        assertEquals(RedPacketActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        my.findViewById<View>(R.id.encouragement).performClick()
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.galsatia.hf", rate.dataString)
        val site = StubServer.start().apiUrl().removeSuffix("api/")
        for ((id, page) in listOf(R.id.faq to "faq", R.id.miner_tutorial to "tutorial", R.id.user_feedback to "feedback")) {
            my.findViewById<View>(id).performClick()
            val web = shadow.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals("${site}page/$page.html", web.getStringExtra(WebViewActivity.INTENT_URL_KEY))
        }
        my.findViewById<View>(R.id.setting).performClick()
        val setting = shadow.nextStartedActivityForResult
        assertEquals(SettingActivity::class.java.name, setting.intent.component!!.className)
        assertEquals(MainActivity.REQUEST_SETTING, setting.requestCode)
    }

    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun logOutInSettingsClearsUserAndBothTabs() {
        val main = startMain()
        val myName = { myTab(main).findViewById<TextView>(R.id.user_name).text.toString() }
        assertEquals("13800000001", myName())
        myTab(main).findViewById<View>(R.id.setting).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val setting = open(request, SettingActivity::class.java)
        click(setting, R.id.about_us)
        assertEquals(AboutActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.login_out).visibility)
        click(setting, R.id.login_out)
        assertTrue(setting.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        assertEquals("", SPUtils[app, SPUtils.PHONE, ""])
        assertEquals("", AccountManager.instance.uid)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        settle()
        assertEquals("", AccountManager.instance.phone)
        assertEquals(main.getString(R.string.click_login), myName())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.need_login_layout).visibility)
        // with no phone, settings offers no log out
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.login_out).visibility)
    }

    @Test
    fun aboutShowsCachedContactsCopiesWeChatNameAndAsksQq() {
        startMain()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.0.0", text(about, R.id.version))
        assertEquals("HF矿工助手", text(about, R.id.wechat_num))
        assertEquals("800012345", text(about, R.id.qq_group))
        click(about, R.id.wechat_num)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("HF矿工助手", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(about.getString(R.string.clipboard_toast), ShadowToast.getTextOfLatestToast())
        click(about, R.id.qq_group)
        val qq = shadowOf(about).nextStartedActivity
        assertTrue(qq.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        assertTrue(qq.dataString!!.endsWith("k%3Dqk-7f3a9c21"))
        // with no QQ app to take the intent, the tap does nothing and breaks nothing
        shadowOf(app).checkActivities(true)
        click(about, R.id.qq_group)
        assertNull(shadowOf(about).nextStartedActivity)
        assertFalse(about.isFinishing)
    }
}
