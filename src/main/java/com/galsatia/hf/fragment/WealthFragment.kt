/*
 * Shows the signed-in user's wealth page: balance amounts that can be masked and unmasked,
 * yesterday's income, activity banners, and a list of online and offline devices handed to a child
 * WealthChildFragment. request() loads the page on every resume and on each DeleteOfflineDevice
 * bus event. It reads the stored uid and either shows the login prompt or fetches the wealth JSON,
 * fills the header views and builds an ordered list of models for the child fragment. The raw
 * balance strings are kept in the amount views' tags, and the eye drawable's level (0 shown, 1
 * masked) is the state that both onClick and request() read, so the toggle works without a new
 * request. request() also stores the uid in AccountManager, which the withdraw button later uses
 * to ask the server whether withdrawal is allowed, while a collapsing app bar publishes its state
 * in the shared STATUS value and fades the toolbar in.
 */
package com.galsatia.hf.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.gyf.barlibrary.ImmersionBar
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.AccountDetailActivity
import com.galsatia.hf.activity.BindAccountActivity
import com.galsatia.hf.activity.LoginActivity
import com.galsatia.hf.activity.WithdrawActivity
import com.galsatia.hf.bus.DeleteOfflineDevice
import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.dialog.BaseCenterDialogFragment
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import com.galsatia.hf.model.ActivityBanner
import com.galsatia.hf.model.MoreModel
import com.galsatia.hf.model.OfflineDeviceModel
import com.galsatia.hf.model.OfflineDeviceTitleModel
import com.galsatia.hf.model.OnlineDeviceModel
import com.galsatia.hf.model.OnlineDeviceTitleModel
import com.galsatia.hf.model.Rate
import com.galsatia.hf.utils.DialogFragmentUtils
import com.galsatia.hf.utils.JsonStatusUtils
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.StringUtils
import com.galsatia.hf.widget.ActivityLayout
import com.squareup.otto.Subscribe

import org.json.JSONArray
import org.json.JSONObject

/**
 * Clicks on its own views arrive through onClick, wired up in initView; the lateinit view fields
 * below can only be read after onCreateView has run initView, and reading one earlier throws.
 */
class WealthFragment : BaseFragment(), View.OnClickListener, View.OnTouchListener {
    /**
     * Returning false leaves every touch event unconsumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false

    }

    /**
     * Dispatches by view id. The three amount-related ids share one toggle keyed on the eye
     * drawable's level, and the withdraw branch depends on AccountManager.instance.uid having been
     * filled by request().
     */
    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.account_detail -> {
                    val i = Intent()
                    i.setClass(activity, AccountDetailActivity::class.java)
                    activity.startActivity(i)
                }
                // Tapping either amount or the eye toggles masking; level 0 means the amounts are
                // shown, so this branch masks them and the else branch unmasks them.
                R.id.wealth_cny, R.id.eye,R.id.wealth_btc -> {
                    var btc = ""
                    var cny = ""
                    // Masking reads from the tags, not the displayed text, so the raw values
                    // survive repeated toggles. A view is rewritten only when its tag is set and
                    // its text is a String; otherwise its local stays empty, so with no CNY tag
                    // the toolbar shows the masked BTC followed by " ≈ " and nothing after it.
                    if (mEyeView.drawable.level == 0) {
                        if (mWealthBtc.tag != null) {
                            if (mWealthBtc.text is String) {
                                btc = StringUtils.hideString(mWealthBtc.tag as String)
                                mWealthBtc.setText(btc)

                            }
                        }
                        if (mWealthCny.tag != null) {
                            if (mWealthCny.text is String) {
                                cny = StringUtils.hideString(mWealthCny.tag as String)
                                mWealthCny.setText(cny)
                            }
                        }
                        // Level 1 is what request() checks to keep freshly loaded amounts masked.
                        mEyeView.setImageLevel(1)
                        mToolbarBtcCny.setText(btc + " ≈ " + cny)
                    } else {
                        // Restores the raw values from the tags, with the "≈" request() puts
                        // before the CNY value. A tag request() has not filled yet leaves its
                        // text as it is, as in the masking branch.
                        val btc = mWealthBtc.tag as String? ?: ""
                        val cny = mWealthCny.tag as String? ?: ""
                        if (mWealthBtc.tag != null) mWealthBtc.setText(btc)
                        if (mWealthCny.tag != null) mWealthCny.setText("≈" + cny)
                        // Back to level 0, so the next tap masks again and request() writes raw
                        // values.
                        mEyeView.setImageLevel(0)
                        mToolbarBtcCny.setText(btc + " ≈ " + cny)
                    }
                }

                R.id.login -> {
                    val i = Intent()
                    i.setClass(activity, LoginActivity::class.java)
                    activity.startActivity(i)
                    // Passing 0 for both animations opens the login screen with no transition.
                    activity.overridePendingTransition(0,0)

                }
                R.id.withdraw->{
                    // request() fills this from the stored uid before its network call; while it
                    // is still empty the tap sends nothing.
                    val uid = AccountManager.instance.uid
                    if(!TextUtils.isEmpty(uid)){

                        HttpApi.isWithDraw(AccountManager.instance.uid,object :JsonHttpResponseHandler(){
                            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                                // The response can arrive after the fragment has left its
                                // activity; then no dialog or screen opens.
                                if (activity != null) response?.let {
                                    // A response without a data object opens nothing.
                                    val data = it.optJSONObject("data")
                                    data?.let {data->
                                        val isbinding = data.optString("isbinding")
                                        val iswithdraw = data.optString("iswithdraw")
                                        val alipayUserName = data.optString("aliname")
                                        val notice = data.optJSONArray("notice")
                                        // The checks run in order: a refusal with a non-empty
                                        // notice wins, then a missing binding, then withdrawal
                                        // allowed with a binding. Any other mix, such as
                                        // iswithdraw "no" with an empty notice and isbinding
                                        // "yes", opens nothing.
                                        if(iswithdraw == "no" && notice != null && notice.length()>0 ){
                                            // Joins the notice lines with newlines and no trailing
                                            // one, so ["a","b"] becomes "a\nb".
                                            val sb = StringBuffer()
                                            val len = notice.length()
                                            for (i in 0 until len ){
                                                sb.append(notice.getString(i))
                                                if(i < len -1 ){
                                                    sb.append("\n")
                                                }
                                            }
                                            DialogFragmentUtils.noCantWithdrawDialog(childFragmentManager,sb.toString())
                                        }else if(isbinding == "no"){
                                            // Offers to go and bind an account; the dialog lives
                                            // in the child fragment manager.
                                            val dialog = MessageDialogFragment.showDialog(childFragmentManager,activity.resources.getString(R.string.bind_title),
                                                    activity.resources.getString(R.string.bind_msg),
                                                    activity.resources.getString(R.string.cancel),
                                                    activity.resources.getString(R.string.go_bind))
                                            dialog.setActionListener(object :BaseCenterDialogFragment.Listener{
                                                override fun cancelAction() {

                                                }

                                                // Dismisses the dialog first, then opens the binding
                                                // screen.
                                                override fun yesAction() {
                                                    dialog.dismiss()
                                                    val i = Intent()
                                                    i.setClass(activity,BindAccountActivity::class.java)
                                                    activity.startActivity(i)
                                                }

                                            })
                                        }else if(iswithdraw == "yes" && isbinding == "yes"){
                                            if (activity != null) {
                                                val i = Intent()
                                                // The value read from aliname travels to the
                                                // withdraw screen under this extra key.
                                                i.putExtra("alipay_user_name",alipayUserName)
                                                i.setClass(activity, WithdrawActivity::class.java)
                                                activity.startActivity(i)
                                            }
                                        }


                                    }

                                }
                            }

                            // Array-shaped responses are ignored; only the object form is handled.
                            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {

                            }

                            // The toast only shows while the fragment is resumed. A failed check
                            // says nothing of the binding, so no screen opens.
                            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                                if(activity != null &&isResume){
                                    Toast.makeText(activity,activity.resources.getString(R.string.withdraw_error_toast),Toast.LENGTH_SHORT).show()

                                }

                            }

                        })

                    }
                }
                else -> {

                }
            }
        }
    }

    lateinit var mAppBarLayout: AppBarLayout
    /**
     * Receives the device rows or the empty state from request(); it is looked up by id in
     * onCreateView.
     */
    lateinit var mWealthChildFragment: WealthChildFragment
    /**
     * mWealthBtc and mWealthCny carry the unmasked amount strings in their tags, set by request()
     * and read by the eye toggle.
     */
    lateinit var mWealthBtc: TextView
    lateinit var mWealthCny: TextView
    lateinit var mWealthMsgLayout: View
    lateinit var mWealYesterdayCny: TextView
    lateinit var mWealthAccountLayout: View
    lateinit var mWithdraw: TextView
    lateinit var mLoginLayout: View
    lateinit var mNeedLoginLayout: View
    lateinit var mEyeView: ImageView
    lateinit var mAccountDetail: TextView
    lateinit var mBalanceUnit: TextView
    /**
     * Shows the "btc ≈ cny" pair, masked or not, in the collapsed toolbar.
     */
    lateinit var mToolbarBtcCny: TextView
    lateinit var mActivityLayout: ActivityLayout



    /**
     * STATUS lives in the companion, so it is one value for the whole process, shared by every
     * instance: 1 when the app bar is fully expanded, 2 when fully collapsed and 3 in between. It
     * starts at 1, matching an expanded bar.
     */
    companion object {
        var STATUS: Int = 1


    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // inflater!! throws if the framework passes null, and initView has to run before anything
        // touches the lateinit views.
        val view = attachView(inflater!!, R.layout.fragment_wealth_layout)
        initView(view)
        mAppBarLayout = view.findViewById<AppBarLayout>(R.id.appbar)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        ImmersionBar.setTitleBar(activity, toolbar);
        // The cast throws if the layout holds no WealthChildFragment under this id; request()
        // relies on this reference.
        mWealthChildFragment = childFragmentManager.findFragmentById(R.id.wealthchildfragment) as WealthChildFragment
        // Y of the last ACTION_DOWN, shared with the listener below and reset to 0 on ACTION_UP.
        var touchY = 0
        val rootView = view.findViewById<View>(R.id.root)
        // Consume upward drags on the root view
        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event!!.action == MotionEvent.ACTION_DOWN) {
                    touchY = event.y.toInt()
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    val tmpY = event.y.toInt()
                    // An upward move of more than one pixel since the down is consumed: down at
                    // 500 and a move at 497 give 3, so true. A downward move, or one of a single
                    // pixel, returns false.
                    if (touchY - tmpY > 1) {
                        return true;

                    }
                } else if (event.action == MotionEvent.ACTION_UP) {
                    touchY = 0
                }
                return false
            }

        })
        // Runs on every offset change; AppBarLayout reports 0 when expanded and negative offsets
        // down to minus totalScrollRange as it collapses.
        mAppBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

                Log.d("hflog", "MyFragment:onOffsetChanged:\n" + verticalOffset)
                appBarLayout?.let {
                    // Offset 0 is fully expanded, and an absolute offset that reaches
                    // totalScrollRange is fully collapsed.
                    if (verticalOffset == 0) {
                        STATUS = 1

                    } else if (Math.abs(verticalOffset) >= it.totalScrollRange) {
                        STATUS = 2

                    } else {
                        STATUS = 3
                    }
                    // Fade the toolbar in over the second half of the collapse
                    val toolbarHeight = it.totalScrollRange
                    val dy = Math.abs(verticalOffset)
                    // With totalScrollRange 400, alpha stays 0 below dy 200, then (dy - 200) / 400
                    // * 2 rises linearly: dy 300 gives 0.5 and dy 400 gives 1. The halving is
                    // integer division, so an odd range rounds down.
                    if (dy  < toolbarHeight / 2) {
                        toolbar.alpha = 0f
                        toolbar.visibility = View.INVISIBLE
                    } else if (dy <= toolbarHeight) {
                        val scale:Float = (dy  - toolbarHeight/2) / toolbarHeight.toFloat() *2
                        toolbar.alpha = scale
                        // Visibility is turned on only once alpha is above zero; at exactly half
                        // way the alpha is 0 and the toolbar keeps its current visibility.
                        if(scale >0 && toolbar.visibility != View.VISIBLE){
                            toolbar.visibility = View.VISIBLE

                        }

                    }
                }
            }

        })
        return view
    }


    /**
     * Binds every view field and routes the clickable ones to onClick: both amounts, the eye,
     * account detail, withdraw and login. Only the login view is not kept in a field.
     */
    fun initView(v: View) {
        mWealthBtc = v.findViewById(R.id.wealth_btc)
        mWealthBtc.setOnClickListener(this)
        mWealthCny = v.findViewById(R.id.wealth_cny)
        mWealthMsgLayout = v.findViewById(R.id.wealth_msg_layout)
        mWealYesterdayCny = v.findViewById(R.id.wealth_yesterday_cny)
        mWealthAccountLayout = v.findViewById(R.id.account_layout)
        mWithdraw = v.findViewById(R.id.withdraw)
        mWithdraw.setOnClickListener(this)
        mLoginLayout = v.findViewById(R.id.login_layout)
        mNeedLoginLayout = v.findViewById(R.id.need_login_layout)
        mEyeView = v.findViewById(R.id.eye)
        mWealthCny.setOnClickListener(this)
        mEyeView.setOnClickListener(this)
        mAccountDetail = v.findViewById(R.id.account_detail)
        mAccountDetail.setOnClickListener(this)
        v.findViewById<View>(R.id.login).setOnClickListener(this)
        mBalanceUnit = v.findViewById(R.id.balance_unit)
        mToolbarBtcCny = v.findViewById(R.id.toolbar_btc_cny)
        mActivityLayout = v.findViewById(R.id.activity_layout)


    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // The safe-call chain does nothing if the base class holds no ImmersionBar; otherwise the
        // status bar turns transparent and the layout is not inset for it, so the content extends
        // beneath it.
        mImmersionBar?.fitsSystemWindows(false)?.transparentStatusBar()?.init()
    }




    /**
     * Registering here and unregistering in onPause limits bus events to the resumed period. Each
     * resume reloads the page, so changes made on other screens show on return.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getOttoBus().register(this)
        request()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getOttoBus().unregister(this)

    }


    /**
     * Reloads the whole page after an offline device is deleted; the event only arrives while the
     * fragment is resumed.
     */
    @Subscribe
    fun deleteSingle(event: DeleteOfflineDevice) {
        request()
        Log.d("hflog","WealthFragment:deleteSingle:\n request")
    }

    /**
     * An empty stored uid shows the login prompt at once, with no network call and the child in
     * its empty state. Otherwise the logged-in layout shows and the wealth response fills the
     * views. activity!! throws if this runs while the fragment is detached.
     */
    fun request() {
        val uid = SPUtils[activity!!, SPUtils.UID, ""] as String
        if (TextUtils.isEmpty(uid)) {
            mLoginLayout.visibility = View.GONE
            mNeedLoginLayout.visibility = View.VISIBLE
            mWealthChildFragment.showEmpty()
            mAppBarLayout.setExpanded(true)

        } else {
            // The withdraw branch of onClick reads this value.
            AccountManager.instance.uid = uid
            mNeedLoginLayout.visibility = View.GONE
            mLoginLayout.visibility = View.VISIBLE
            HttpApi.wealth(uid, object : JsonHttpResponseHandler() {

                @SuppressLint("SetTextI18n")
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                    Log.d("hflog", "MyFragment:onSuccess:\n" + response)
                    // The response can arrive after the fragment has left its activity; then it
                    // neither fills the page nor opens the login screen.
                    if (activity != null) response?.let {
                        // Rows for the child fragment in display order: online summary, online
                        // devices, online more row, offline title, offline devices, offline more
                        // row.
                        val listData = ArrayList<Any>()
                        val statusJsonObj = it.optJSONObject("status")
                        // Status code 0 fills the page, 2 opens the login screen, and any other
                        // code leaves the page as it was.
                        val status = JsonStatusUtils.parserStatus(statusJsonObj)
                        if (status.code == 0) {
                            it.optJSONObject("data")?.let { data ->
                                data.optJSONObject("balance")?.let {
                                    // Missing keys default to "" for btc and to "0" for cny and
                                    // unit.
                                    val btcStr = it.optString("btc", "")
                                    val cnyStr = it.optString("cny", "0")
                                    val unit = it.optString("unit", "0")

                                    // While the eye is at level 1 the amounts stay masked as the
                                    // toggle masks them.
                                    val masked = mEyeView.drawable.level != 0
                                    val btc = if (masked) StringUtils.hideString(btcStr) else btcStr
                                    val cny = if (masked) StringUtils.hideString(cnyStr) else cnyStr
                                    mWealthBtc.text = btc
                                    // The tags keep the unmasked strings for the eye toggle, and
                                    // the CNY text gets its "≈" prefix only when unmasked.
                                    mWealthBtc.tag = btcStr
                                    mWealthCny.text = if (masked) cny else "≈" + cny
                                    mWealthCny.tag = cnyStr
                                    mBalanceUnit.text = unit
                                    mToolbarBtcCny.setText(btc + " ≈ " + cny)
                                    
                                }
                                val yesterdayCny = data.optString("yesterday_income", "")
                                if (TextUtils.isEmpty(yesterdayCny)) {
                                    // INVISIBLE hides the row but keeps its space in the layout;
                                    // the text is set either way, to "" when the key is missing.
                                    mWealthMsgLayout.visibility = View.INVISIBLE
                                } else {
                                    mWealthMsgLayout.visibility = View.VISIBLE
                                }
                                mWealYesterdayCny.text = yesterdayCny

                                val activityJsonArray = data.optJSONArray("activity")
                                if (activityJsonArray != null && activityJsonArray.length() > 0) {
                                    val len = activityJsonArray.length()
                                    val activities = ArrayList<ActivityBanner>()
                                    for (i in 0 until len) {
                                        // Entries that are not objects are skipped, so the banner
                                        // count can be lower than the array length.
                                        activityJsonArray.optJSONObject(i)?.let {
                                            val banner = ActivityBanner()
                                            banner.title = it.optString("title")
                                            banner.desc = it.optString("desc")
                                            banner.imageUrl = it.optString("imageUrl")
                                            banner.buttonText = it.optString("buttonText")
                                            banner.link = it.optString("link")
                                            activities.add(banner)
                                        }
                                    }
                                    // The grid shows two to four banners; with any other count it
                                    // stays hidden.
                                    mActivityLayout.bindActivities(activities)
                                    // Binding happens for every count, so five banners are still
                                    // bound while the grid stays hidden.
                                    mActivityLayout.visibility = if (activities.size in 2..4) View.VISIBLE else View.GONE
                                } else {
                                    mActivityLayout.visibility = View.GONE
                                }
                                val totalfitJsonObj = data.optJSONObject("totalfit");
                                totalfitJsonObj?.let {
                                    val onlineWorkNum = it.optString("onlineWorkNum", "0")
                                    val profit = it.optString("profit")
                                    val unit = it.optString("unit")
                                    val rateJsonArray = it.optJSONArray("rate")
                                    val onlineDeviceTitleModel = OnlineDeviceTitleModel();
                                    onlineDeviceTitleModel.onlineDeviceCount = onlineWorkNum;
                                    onlineDeviceTitleModel.onlineDeviceProfit = profit
                                    onlineDeviceTitleModel.onlineDeviceUnit = unit
                                    // The online summary row is added only when totalfit has a
                                    // non-empty rate array; a totalfit without rates adds nothing.
                                    // onlineWorkNum defaults to "0".
                                    if (rateJsonArray != null && rateJsonArray.length() > 0) {
                                        val len = rateJsonArray.length()
                                        for (i in 0 until len) {
                                            val rateJsonObj = rateJsonArray.optJSONObject(i)
                                            rateJsonObj?.let {
                                                val onlineDeviceRateList = onlineDeviceTitleModel.onlineDeviceRateList;
                                                val algorithm = it.optString("algorithm")
                                                val rate = it.optString("rate")
                                                val rateModel = Rate(algorithm, rate)
                                                onlineDeviceRateList.add(rateModel)

                                            }

                                        }
                                        listData.add(onlineDeviceTitleModel)
                                    }

                                }
                                val onlinework = data.optJSONArray("onlineWork")
                                if (onlinework != null && onlinework.length() > 0) {
                                    val len = onlinework.length()
                                    for (i in 0 until len) {
                                        val onlineDeviceJsonObj = onlinework.optJSONObject(i)
                                        // Each device is added even without a profit object or any
                                        // rates, and rate entries that are not objects are
                                        // skipped.
                                        onlineDeviceJsonObj?.let {
                                            val onlineDeviceModel = OnlineDeviceModel()
                                            val name = it.optString("name")
                                            onlineDeviceModel.onlineDevciceName = name
                                            val profitJsonObj = it.optJSONObject("profit")
                                            profitJsonObj?.let {
                                                val p_btc = it.optString("btc")
                                                val p_cny = it.optString("cny")
                                                val profit = OnlineDeviceModel.Profit(p_btc, p_cny)
                                                onlineDeviceModel.onlineDevciceProfit = profit
                                            }
                                            val rateJsonArray = it.optJSONArray("rate")
                                            if (rateJsonArray != null) {
                                                val len = rateJsonArray.length()
                                                for (i in 0 until len) {
                                                    val rateJsonObj = rateJsonArray.optJSONObject(i)
                                                    rateJsonObj?.let {
                                                        val algorithm = it.optString("algorithm")
                                                        val rate = it.optString("rate")
                                                        val rateModel = Rate(algorithm, rate)
                                                        onlineDeviceModel.onlineDevciceRateList.add(rateModel)

                                                    }
                                                }
                                            }
                                            listData.add(onlineDeviceModel)
                                        }

                                    }
                                }
                                // The online more row follows all online devices and is flagged
                                // isOnLine true, while the offline one gets false.
                                val onlineWorkMore = data.optJSONObject("onlineWorkMore");
                                onlineWorkMore?.let {
                                    val moreModel = MoreModel()
                                    moreModel.isOnLine = true
                                    val name = it.optString("name")
                                    moreModel.name = name
                                    val router = it.optString("router")
                                    moreModel.router = router
                                    listData.add(moreModel)
                                }
                                // optInt gives 0 for a missing key, so when offlineWorkNum is
                                // absent or 0 the whole offline section, more row included, is
                                // left out even if offlineWork has items. With a count of 3 and an
                                // empty offlineWork, only the title and any more row appear.
                                val offlineWorkNum = data.optInt("offlineWorkNum");
                                val offlineDeviceTitleModel = OfflineDeviceTitleModel();
                                offlineDeviceTitleModel.offlineDeviceCount = offlineWorkNum
                                if (offlineWorkNum != 0) {
                                    listData.add(offlineDeviceTitleModel)
                                    val offlineWork = data.optJSONArray("offlineWork");
                                    if (offlineWork != null && offlineWork.length() > 0) {
                                        val len = offlineWork.length()
                                        for (i in 0 until len) {
                                            val offlineWorkItem = offlineWork.optJSONObject(i)
                                            offlineWorkItem?.let {
                                                val offlineDeviceModel = OfflineDeviceModel()
                                                val name = it.optString("name");
                                                offlineDeviceModel.offlineDeviceName = name
                                                val workId = it.optString("workid");
                                                offlineDeviceModel.offlineDeviceWordId = workId
                                                listData.add(offlineDeviceModel )
                                            }

                                        }

                                    }
                                    val offlineWorkMore = data.optJSONObject("offlineWorkMore");
                                    offlineWorkMore?.let {
                                        val moreModel = MoreModel()
                                        moreModel.isOnLine = false
                                        val name = it.optString("name")
                                        moreModel.name = name
                                        val router = it.optString("router")
                                        moreModel.router = router
                                        listData.add(moreModel)
                                    }
                                }
                                // With no rated totalfit, no devices and no offline count the list
                                // is empty, and the child shows its empty state.
                                if (listData.size > 0) {
                                    mWealthChildFragment.bindData(listData)
                                } else {
                                    mWealthChildFragment.showEmpty()
                                }

                            }
                        } else if(status.code == 2){
                            val i = Intent()
                            i.setClass(activity,LoginActivity::class.java)
                            activity.startActivity(i)
                        }
                    }

                }

                // JSON array responses are not used here.
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                }

                // A failed request changes nothing, so the page keeps whatever the previous load
                // showed.
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {

                }

            })


        }
    }
}
