/*
 * Runs the login, stored-login, "my" tab, settings and about screens against StubServer, checking
 * the screens, the preferences and AccountManager after each step. Two Application subclasses seed
 * SPUtils before the app's own start-up runs, so start-up sees either an accepted or a refused
 * stored user; a test picks one with @Config. A screen started by a click is checked through
 * opened and, when a later step needs it, launched from that same intent, so the flow between
 * activities is followed one screen at a time. Server work is settled or idled before asserting on
 * what it changed.
 */
package com.galsatia.hf

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.AboutActivity
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.activity.RedPacketActivity
import com.galsatia.hf.activity.SettingActivity
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** Issue 3: log in, stay logged in, the "my" tab, settings and about. RSA/NONE/PKCS1Padding comes from Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.ON)
class LoginTest : AppTest() {

    /** A user 10001 stored by an earlier run, before the app starts. */
    class StoredUserApp : MyApp() {
        /**
         * Writes the user before super.onCreate, so start-up finds a stored user whose token the
         * stub accepts. NAME and PHONE both hold the phone number.
         */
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
        /**
         * Same order as StoredUserApp, but with a token the stub refuses and no NAME. The test
         * expects start-up to clear this stored user.
         */
        override fun onCreate() {
            SPUtils[this, SPUtils.UID] = "10001"
            SPUtils[this, SPUtils.TOKEN] = "tok-old"
            SPUtils[this, SPUtils.PHONE] = "13800000001"
            super.onCreate()
        }
    }

    private fun startMain() = launch(MainActivity::class)

    /**
     * Replaces the text of the EditText found by id.
     */
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    /**
     * Keeps the controller so the main screen can be paused and resumed after login. That is when
     * the wealth tab is expected to swap from the login prompt to the user's page.
     */
    @Test
    fun loginFromWealthTabStoresUserAndCloses() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.need_login_layout).visibility)
        main.findViewById<View>(R.id.login).performClick()
        // Starts the login screen from the exact intent the main screen fired, so any extras it
        // carried reach the login screen.
        val login = launch(LoginActivity::class, main.opened(LoginActivity::class))
        type(login, R.id.phone_edit, "13800000001")
        login.click(R.id.send_sms)
        // StubServer.start() returns the running stub. The code typed below is the one the stub
        // recorded as sent, so the login succeeds without guessing.
        val sms = StubServer.start().lastSms()!!
        // Right after sending, the button reads the send label with 60 appended, the first value
        // of the countdown.
        assertEquals(login.getString(R.string.send_sms) + 60, login.text(R.id.send_sms))
        type(login, R.id.sms_edit, sms.code)
        login.click(R.id.login)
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

    /**
     * The login button checks in this order: a bad phone is reported first, then an empty code,
     * then a code typed before any SMS was requested. Only after a request does the server judge
     * the code.
     */
    @Test
    fun loginChecksPhoneCodeAndServerAnswer() {
        val login = launch(LoginActivity::class)
        val server = StubServer.start()
        // a phone that fails ^1[3-9]\d{9}$ sends nothing and cannot log in
        type(login, R.id.phone_edit, "12800000001")
        login.click(R.id.send_sms)
        assertEquals(login.getString(R.string.phone_num_bad), login.text(R.id.hint_text))
        // Clearing the hint proves the login button sets the same message itself, rather than the
        // message being left over from the send button.
        login.findViewById<TextView>(R.id.hint_text).text = ""
        login.click(R.id.login)
        assertEquals(login.getString(R.string.phone_num_bad), login.text(R.id.hint_text))
        assertTrue(server.sentSms().isEmpty())
        type(login, R.id.phone_edit, "13900000002")
        login.click(R.id.login)
        assertEquals(login.getString(R.string.pls_input_sms_num), login.text(R.id.hint_text))
        type(login, R.id.sms_edit, "1234")
        login.click(R.id.login)
        assertEquals(login.getString(R.string.pls_request_sms_num), login.text(R.id.hint_text))
        login.click(R.id.send_sms)
        val sms = server.lastSms()!!
        // the button counts down and takes no click until the countdown ends
        val button = login.findViewById<TextView>(R.id.send_sms)
        assertFalse(button.isClickable)
        assertEquals(1, server.sentSms().size)
        // a wrong code: the server's message is shown and the screen stays
        type(login, R.id.sms_edit, if (sms.code == "0000") "0001" else "0000")
        login.click(R.id.login)
        assertEquals("验证码错误", login.text(R.id.hint_text))
        assertFalse(login.isFinishing)
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        // 62_000 outlasts the countdown, which starts from 60. Once it ends, the button is
        // clickable again and its label has no number.
        idle(62_000)
        assertTrue(button.isClickable)
        assertEquals(login.getString(R.string.send_sms), button.text.toString())
    }

    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun storedUserIsLoggedInAgainAtStart() {
        // Start-up with the stored user fills AccountManager, keeps the user id and caches the
        // server's settings, such as the QQ number.
        val main = startMain()
        // InitUtils cached the server's settings
        assertEquals("800012345", SPUtils[app, SPUtils.QQ_NUMBER, ""])
        assertEquals("10001", SPUtils[app, SPUtils.UID, ""])
        assertEquals("10001", AccountManager.instance.uid)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.login_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.need_login_layout).visibility)
        // the phone stored at login is the account's phone from the start
        assertEquals("13800000001", AccountManager.instance.phone)
        assertEquals("13800000001", myTab(main).text(R.id.user_name))
    }

    /**
     * With a refused token, start-up clears both the user id and the token. The wealth tab then
     * shows its login prompt, and the "my" tab shows the click-to-login label instead of the
     * stored phone.
     */
    @Test
    @Config(application = LoginTest.StaleUserApp::class)
    fun refusedStoredUserIsLoggedOutAndWealthTabAsksForLogin() {
        val main = startMain()
        assertEquals("", SPUtils[app, SPUtils.UID, ""])
        assertEquals("", SPUtils[app, SPUtils.TOKEN, ""])
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.need_login_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.login_layout).visibility)
        // the "my" tab forgets the stored phone too
        assertEquals(main.getString(R.string.click_login), myTab(main).text(R.id.user_name))
    }

    /**
     * Logged out, both the header and the red packet entry lead to the login screen instead of
     * their own pages.
     */
    @Test
    fun myTabLoggedOutLeadsToLogin() {
        val main = startMain()
        val my = myTab(main)
        assertEquals(main.getString(R.string.click_login), my.text(R.id.user_name))
        my.findViewById<View>(R.id.header_layout).performClick()
        main.opened(LoginActivity::class)
        my.findViewById<View>(R.id.apprentice_red_packet).performClick()
        main.opened(LoginActivity::class)
    }

    /**
     * Logged in, the header starts nothing and red packet opens its page. Encouragement opens the
     * store listing through a market URI, and settings is started for a result with
     * REQUEST_SETTING.
     */
    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun myTabLoggedInOpensItsPages() {
        val main = startMain()
        val my = myTab(main)
        val shadow = shadowOf(main)
        my.findViewById<View>(R.id.header_layout).performClick()
        assertNull(shadow.nextStartedActivity)
        my.findViewById<View>(R.id.apprentice_red_packet).performClick()
        main.opened(RedPacketActivity::class)
        my.findViewById<View>(R.id.encouragement).performClick()
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.galsatia.hf", rate.dataString)
        // Web pages sit beside the API path. Stripping the trailing "api/" from the stub's API URL
        // gives the site root, so an API URL ending in /api/ yields page/faq.html under that same
        // root.
        val site = StubServer.start().apiUrl().removeSuffix("api/")
        for ((id, page) in listOf(R.id.faq to "faq", R.id.miner_tutorial to "tutorial", R.id.user_feedback to "feedback")) {
            my.findViewById<View>(id).performClick()
            assertEquals("${site}page/$page.html", main.opened(WebViewActivity::class).getStringExtra(WebViewActivity.INTENT_URL_KEY))
        }
        my.findViewById<View>(R.id.setting).performClick()
        val setting = shadow.nextStartedActivityForResult
        assertEquals(SettingActivity::class.java.name, setting.intent.component!!.className)
        assertEquals(MainActivity.REQUEST_SETTING, setting.requestCode)
    }

    /**
     * Log out happens in SettingActivity, which finishes with RESULT_OK after clearing the stored
     * user id, the stored phone and AccountManager's uid. The test then hands that result to the
     * main screen before checking the account phone and both tabs.
     */
    @Test
    @Config(application = LoginTest.StoredUserApp::class)
    fun logOutInSettingsClearsUserAndBothTabs() {
        val main = startMain()
        // A lambda, so each call looks up the tab and its text afresh after the main screen
        // refreshes.
        val myName = { myTab(main).text(R.id.user_name) }
        assertEquals("13800000001", myName())
        myTab(main).findViewById<View>(R.id.setting).performClick()
        // Keeps the intent so the same request can be launched as the settings screen and later
        // handed back to receiveResult.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SettingActivity::class.java.name, request.component!!.className)
        val setting = launch(SettingActivity::class, request)
        setting.click(R.id.about_us)
        setting.opened(AboutActivity::class)
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.login_out).visibility)
        setting.click(R.id.login_out)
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
        val again = launch(SettingActivity::class)
        assertEquals(View.GONE, again.findViewById<View>(R.id.login_out).visibility)
    }

    /**
     * The about screen shows the version and the cached contact details. Tapping the WeChat name
     * copies it to the clipboard and shows a toast. Tapping the QQ group sends a QQ deep-link
     * intent whose URL ends with an encoded key.
     */
    @Test
    fun aboutShowsCachedContactsCopiesWeChatNameAndAsksQq() {
        settle() // the settings fetched at start are cached
        val about = launch(AboutActivity::class)
        assertEquals("1.0.0", about.text(R.id.version))
        assertEquals("HF矿工助手", about.text(R.id.wechat_num))
        assertEquals("800012345", about.text(R.id.qq_group))
        about.click(R.id.wechat_num)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("HF矿工助手", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(about.getString(R.string.clipboard_toast), ShadowToast.getTextOfLatestToast())
        about.click(R.id.qq_group)
        val qq = shadowOf(about).nextStartedActivity
        assertTrue(qq.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        assertTrue(qq.dataString!!.endsWith("k%3Dqk-7f3a9c21"))
        // with no QQ app to take the intent, the tap does nothing and breaks nothing
        shadowOf(app).checkActivities(true)
        about.click(R.id.qq_group)
        assertNull(shadowOf(about).nextStartedActivity)
        assertFalse(about.isFinishing)
    }
}
