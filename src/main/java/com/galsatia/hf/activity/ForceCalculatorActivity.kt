/*
 * Loads lists of coins and companies from the server, lets the user pick one of each and enter
 * force, power cost and power waste, then asks the server for a computation and opens the result
 * screen with the returned JSON. onCreate calls initViews and then loadCoinsAndCompanies, which
 * fills coinList and companyList and preselects the first entry of each through applySelection.
 * Clicking a selector opens ForceCalculatorDialog with TYPE_SECOND or TYPE_THIRD, and
 * SelectionCallback sends the chosen CoinItem back to applySelection. Text edits run
 * updateStartButtonState, and the enabled start button runs startCalculation, which calls
 * openResult on success.
 */
package com.galsatia.hf.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.galsatia.hf.R
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.dialog.BaseRecyclerBottomDialogFragment
import com.galsatia.hf.dialog.ForceCalculatorDialog
import com.galsatia.hf.dialog.WithdrawLoadingDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.model.CoinItem
import com.galsatia.hf.widget.LoadingErrorLayout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers this activity under this path so ARouter can navigate to it by path string.
 */
@Route(path = "/activity/ForceCalculatorActivity")
open class ForceCalculatorActivity : BaseActionBarActivity(), TextWatcher {

    private lateinit var mBTypeTextView: TextView
    lateinit var mBTypeSelect: View
    lateinit var mForceSelect: View
    lateinit var mStartCalculatorView: View
    private lateinit var mForceTextView: TextView
    lateinit var mForceText: EditText

    private lateinit var mPowerCost: EditText
    private lateinit var mPowerWaste: EditText
    /**
     * Filled from the "coins" array of the load response; TYPE_THIRD selections come from these
     * items.
     */
    private val coinList = mutableListOf<CoinItem>()
    /**
     * Filled from the "companys" array; TYPE_SECOND selections come from these items.
     */
    private val companyList = mutableListOf<CoinItem>()
    private lateinit var mEmptyLayout: LoadingErrorLayout


    /**
     * Set only by applySelection; startCalculation needs both this and selectedCompany to be
     * non-null before it sends a request.
     */
    private var selectedCoin: CoinItem? = null
    private var selectedCompany: CoinItem? = null

    // Turns a leading "." into "0." and rejects a second decimal point
    protected val coinFilter = InputFilter { source, start, end, dest, _, _ ->
        var result: String
        // Returning source keeps the typed text and returning "" drops it. Example: in an empty
        // field, typing "." gives "0.". In "1.5", split(".") gives ["1","5"] (size 2), so another
        // "." is rejected. In "1" the size is 1, so a "." is allowed.
        if (source != null && dest != null) {
            // Only a single typed "." is matched, so pasted text that contains dots goes through
            // the last branch unchanged.
            if (TextUtils.isEmpty(dest) && "." == source.toString()) {
                result = "0."
            } else if (dest.toString().split(".").size > 1 && source.toString() == ".") {
                result = ""
            } else {
                result = source.toString()
            }
        } else {
            result = source.toString()
        }


        result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.force_calculator)
        setCustomTitle(title)
        setLeftImage(R.mipmap.action_bar_back, this)
        initViews()
        loadCoinsAndCompanies()
    }

    override fun onStart() {
        super.onStart()
        StatisticsUtils.onPageStart(this)
    }

    open fun initViews() {
        setContentView(R.layout.activity_force_calculator)
        mForceTextView = findViewById<TextView>(R.id.force)
        findViewById<View>(R.id.b_type_layout).setOnClickListener(this)
        mBTypeTextView = findViewById<TextView>(R.id.b_type)
        mBTypeSelect = findViewById<View>(R.id.b_type_select)
        mForceSelect = findViewById<View>(R.id.force_select)
        mStartCalculatorView = findViewById<View>(R.id.start_calculator)
        mForceSelect.setOnClickListener(this)
        mBTypeSelect.setOnClickListener(this)
        mForceText = findViewById(R.id.force_text)
        mPowerCost = findViewById(R.id.power_cost)
        mPowerWaste = findViewById(R.id.power_waste)
        mForceText.addTextChangedListener(this)
        mPowerCost.addTextChangedListener(this)
        mPowerWaste.addTextChangedListener(this)
        // coinFilter runs before LengthFilter, so the "0." it produces also counts toward the
        // six-character limit.
        mForceText.filters = arrayOf(coinFilter, InputFilter.LengthFilter(6))
        mPowerCost.filters = arrayOf(coinFilter, InputFilter.LengthFilter(6))
        mPowerWaste.filters = arrayOf(coinFilter, InputFilter.LengthFilter(6))


        findViewById<View>(R.id.select_cpu_gpu).setOnClickListener(this)

        mForceTextView.setOnClickListener(this)

        mStartCalculatorView.setOnClickListener(this)
        // The button stays unclickable until updateStartButtonState finds a coin, a company and a
        // non-empty force.
        mStartCalculatorView.isClickable = false
        mEmptyLayout = findViewById(R.id.empty_layout)
        val contentLayout = findViewById<View?>(R.id.content_layout)
        // The loading layout switches between itself and content_layout. Its refresh action
        // repeats the same load, so a failed request can be retried from the error view.
        mEmptyLayout.bindLoadView(contentLayout)
        mEmptyLayout.setOnRefreshListener(object : LoadingErrorLayout.OnRefreshListener {
            override fun refresh() {

                loadCoinsAndCompanies()
            }
        })

    }

    open fun loadCoinsAndCompanies() {
        // Each callback branch below ends this loading state, with showData on either success or
        // showError on failure.
        mEmptyLayout.showLoading()
        HttpApi.run {
            val request = HttpClient.instance
            val params = HttpApi.getParams()
            val callback = object : JsonCallback() {
                override fun onSuccess(obj: JSONObject?) {

                    obj?.run {
                        var array: JSONArray?
                        optJSONObject("data")?.apply {
                            array = optJSONArray("coins")
                            array?.apply {
                                val len = length()
                                for (i in 0 until len) {
                                    val item = optJSONObject(i)
                                    // The display name is read from "coin" and the request key
                                    // from "key". optInt gives 0 when the key is missing.
                                    coinList.add(CoinItem(item.optString("coin"), item.optInt("key")))
                                }
                            }
                            array = optJSONArray("companys")
                            array?.apply {
                                val len = length()
                                for (i in 0 until len) {
                                    val item = optJSONObject(i)
                                    // Companies use the same CoinItem type, but the name is read
                                    // from "company".
                                    companyList.add(CoinItem(item.optString("company"), item.optInt("key")))
                                }
                            }
                        }
                    }
                    // The first entry of each list is preselected, so the user only has to type a
                    // force before starting.
                    if (coinList.size > 0) {
                        applySelection(ForceCalculatorDialog.TYPE_THIRD, coinList[0])
                    }
                    if (companyList.size > 0) {
                        applySelection(ForceCalculatorDialog.TYPE_SECOND, companyList[0])
                    }
                    mEmptyLayout.showData()
                }

                // An array response carries no lists, so the content is shown with whatever the
                // lists already hold.
                override fun onSuccess(array: JSONArray?) {
                    mEmptyLayout.showData()
                }

                override fun onFailure(errorCode: Int) {
                    mEmptyLayout.showError()
                }

            }
            val url = HttpApi.API_URL + "mobile/suanlijisuan/getComputationalNeedCoinsAndCompanys"
            request.get(url, params, callback)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        updateStartButtonState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // The label and its arrow open the same picker. The current label is passed as SELECT,
            // and TYPE_SECOND makes the result update selectedCompany.
            R.id.force, R.id.force_select -> {
                val dialog = ForceCalculatorDialog()
                val args = Bundle()
                args.putString(ForceCalculatorDialog.SELECT, mForceTextView.text.toString())
                args.putFloat(ForceCalculatorDialog.keyHeight, 373f)
                args.putInt(ForceCalculatorDialog.keyType, ForceCalculatorDialog.TYPE_SECOND)
                args.putInt(ForceCalculatorDialog.keyTitle, R.string.pls_select_force_unit)
                dialog.arguments = args
                dialog.show(supportFragmentManager, "ForceCalculatorDialog")
                // The callback is set after show(), which works because it is only used once the
                // user makes a pick.
                dialog.callback = SelectionCallback(ForceCalculatorDialog.TYPE_SECOND)
            }
            // The same flow as above, but TYPE_THIRD routes the pick to selectedCoin and the
            // b_type label.
            R.id.b_type_layout, R.id.b_type_select -> {
                val dialog = ForceCalculatorDialog()
                val args = Bundle()
                args.putString(ForceCalculatorDialog.SELECT, mBTypeTextView.text.toString())
                args.putFloat(ForceCalculatorDialog.keyHeight, 373f)
                args.putInt(ForceCalculatorDialog.keyType, ForceCalculatorDialog.TYPE_THIRD)
                args.putInt(ForceCalculatorDialog.keyTitle, R.string.pls_input_b_type)
                dialog.arguments = args
                dialog.show(supportFragmentManager, "ForceCalculatorDialog")
                dialog.callback = SelectionCallback(ForceCalculatorDialog.TYPE_THIRD)
            }

            R.id.start_calculator -> {
                StatisticsUtils.onEvent(this, StatisticsUtils.startCalculatorEvent)
                startCalculation()
            }

            R.id.select_cpu_gpu -> {
                StatisticsUtils.onEvent(this, StatisticsUtils.selectHardwareEvent)
                startActivity(Intent(this@ForceCalculatorActivity, ForceCalculatorForHardwareActivity::class.java))
            }

        }
    }


    /**
     * The type is fixed when the callback is built, so one class serves both pickers. A null
     * selection or any value that is not a CoinItem is ignored.
     */
    inner class SelectionCallback(private val type: Int) : BaseRecyclerBottomDialogFragment.SelectionCallback {
        override fun onSelected(selection: Any?) {
            if (selection != null) {
                if (selection is CoinItem) {
                    applySelection(type, selection)
                }
            }
        }
    }


    /**
     * Nothing opens when info is empty. This screen always passes empty cpu and gpu values, and
     * the hardware flow reaches the same result activity from another screen.
     */
    fun openResult(info: String, cpu: String, gpu: String, coin: String, force: String) {
        if (!TextUtils.isEmpty(info)) {
            val intent = Intent(this, ForceCalculatorResultActivity::class.java)
            intent.putExtra(ForceCalculatorResultActivity.INFO, info)
            intent.putExtra(ForceCalculatorResultActivity.CPU, cpu)
            intent.putExtra(ForceCalculatorResultActivity.GPU, gpu)
            intent.putExtra(ForceCalculatorResultActivity.COIN, coin)
            intent.putExtra(ForceCalculatorResultActivity.FORCE, force)
            startActivity(intent)
        }

    }

    open fun updateStartButtonState() {
        val force = mForceText.text.toString()
        val cost = mPowerCost.text.toString()
        val waste = mPowerWaste.text.toString()
        // Only force is required. Cost and waste are optional because startCalculation sends "0"
        // for them when they are empty.
        val select = selectedCoin != null && selectedCompany != null && !TextUtils.isEmpty(force)

        mStartCalculatorView.isSelected = select
        mStartCalculatorView.isClickable = select
    }

    open fun startCalculation() {
        val force = mForceText.text.toString()
        var cost = mPowerCost.text.toString()
        var waste = mPowerWaste.text.toString()
        // Force is not checked here. The method depends on the button being clickable only when
        // force is non-empty.
        if (selectedCoin != null && selectedCompany != null) {
            if (TextUtils.isEmpty(cost)) {
                cost = "0"
            }
            if (TextUtils.isEmpty(waste)) {
                waste = "0"
            }
            // The loading dialog is dismissed in all three callback branches.
            // dismissAllowingStateLoss keeps the dismissal from failing if the activity has
            // already saved its state.
            val loadingDialog =
                WithdrawLoadingDialogFragment.newLoadingInstance(resources.getString(R.string.loading), supportFragmentManager)
            HttpApi.run {
                val request = HttpClient.instance
                val coinKey = selectedCoin!!.key
                val companyKey = selectedCompany!!.key
                val params = HttpApi.getParams()
                // The server receives the selected keys, and not the display names, along with the
                // three entered values as strings.
                params.put("coinKey", coinKey)
                params.put("companyKey", companyKey)
                params.put("calculationForce", force)
                params.put("minerPower", waste)
                params.put("electricityFees", cost)
                val callback = object : JsonCallback() {
                    override fun onSuccess(obj: JSONObject?) {
                        if (obj != null) {
                            val info = obj.toString()
                            // The force label joins the typed force with the company name. For
                            // example, force "100" with company "X" gives "100X". The whole
                            // response object is passed along as a JSON string.
                            openResult(info, "", "", selectedCoin!!.name, force + selectedCompany!!.name)
                        }
                        loadingDialog.dismissAllowingStateLoss()
                    }

                    override fun onSuccess(array: JSONArray?) {
                        loadingDialog.dismissAllowingStateLoss()
                    }

                    override fun onFailure(errorCode: Int) {
                        loadingDialog.dismissAllowingStateLoss()
                    }

                }
                val url = HttpApi.API_URL + "mobile/suanlijisuan/getComputationalByCoinAndCompany"
                request.get(url, params, callback)
            }
        }
    }

    /**
     * Only TYPE_SECOND and TYPE_THIRD change state; any other type leaves both the labels and the
     * selections as they were.
     */
    open fun applySelection(type: Int, coinItem: CoinItem) {
        if (type == ForceCalculatorDialog.TYPE_SECOND) {
            mForceTextView.text = coinItem.name
            selectedCompany = coinItem
        } else if (type == ForceCalculatorDialog.TYPE_THIRD) {
            mBTypeTextView.text = coinItem.name
            selectedCoin = coinItem
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller sees later loads. It returns null for
     * any type other than the two picker types.
     */
    open fun getItemsForType(type: Int): MutableList<CoinItem>? {
        if (type == ForceCalculatorDialog.TYPE_THIRD) {
            return coinList
        } else if (type == ForceCalculatorDialog.TYPE_SECOND) {
            return companyList
        }
        return null
    }
}
