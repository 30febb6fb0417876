/*
 * Lets the user pick a CPU and a GPU from lists fetched from the server, fills in their combined
 * power draw, and requests a computation result for that pair together with power and electricity
 * cost figures. loadCoinsAndCompanies fills cpuList and gpuList and preselects the first entry of
 * each through applySelection. The picker dialogs opened from onClick read those lists back
 * through getItemsForType and report choices to SelectionCallback. updateStartButtonState gates
 * the start view on both selections, and startCalculation sends the chosen ids and entered
 * figures, handing the JSON response to openResult.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.galsatia.hf.R
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.dialog.ForceCalculatorDialog
import com.galsatia.hf.dialog.WithdrawLoadingDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.model.CoinItem
import com.galsatia.hf.widget.LoadingErrorLayout

import org.json.JSONArray
import org.json.JSONObject

@Route(path = "/activity/ForceCalculatorForHardwareActivity")
class ForceCalculatorForHardwareActivity: ForceCalculatorActivity() {

    /**
     * Last CPU passed to applySelection; it stays null until the user picks one or the load
     * preselects one, and startCalculation does nothing while it or selectedGpu is null.
     */
    private var selectedCpu: CoinItem? = null
    private var selectedGpu: CoinItem? = null

    lateinit var mLoadingView: LoadingErrorLayout
        private set

    lateinit var mCpuText: TextView
        private set

    lateinit var mGpuText: TextView
        private set

    private lateinit var mPowerCost: EditText

    private lateinit var mPowerWaste: EditText

    /**
     * Filled only by loadCoinsAndCompanies, which appends one entry per parsed server item.
     */
    val cpuList = mutableListOf<CoinItem>()

    val gpuList = mutableListOf<CoinItem>()

    /**
     * Hands a dialog the live list for its type: TYPE_SECOND gives cpuList, TYPE_THIRD gives
     * gpuList, and any other type gets null.
     */
    override fun getItemsForType(type: Int): MutableList<CoinItem>? {
        return if (type == ForceCalculatorDialog.TYPE_SECOND) {
            cpuList
        } else if (type == ForceCalculatorDialog.TYPE_THIRD) {
            gpuList
        } else {
            null
        }
    }

    /**
     * CPU and GPU clicks open a picker and return early, so super.onClick never sees them; a start
     * click is logged and then falls through to super.onClick.
     */
    override fun onClick(v: View?) {
        v?.apply {
            if (id == R.id.cpu_layout || id == R.id.select_cpu) {
                val dialog = ForceCalculatorDialog()
                val args = Bundle()
                // The current label text is passed under SELECT alongside the type and title.
                args.putString(ForceCalculatorDialog.SELECT, mCpuText.text.toString())
                args.putFloat(ForceCalculatorDialog.keyHeight, 373f)
                args.putInt(ForceCalculatorDialog.keyType, ForceCalculatorDialog.TYPE_SECOND)
                args.putInt(ForceCalculatorDialog.keyTitle, R.string.pls_select_cpu)
                dialog.arguments = args
                dialog.show(supportFragmentManager, "ForceCalculatorDialog")
                // The callback is assigned after show(); show() only commits a fragment
                // transaction, so the dialog is not yet on screen when this runs.
                dialog.callback = SelectionCallback(ForceCalculatorDialog.TYPE_SECOND)
                return
            }

            if (id == R.id.gpu_layout || id == R.id.select_gpu) {
                val dialog = ForceCalculatorDialog()
                val args = Bundle()
                args.putString(ForceCalculatorDialog.SELECT, mGpuText.text.toString())
                args.putFloat(ForceCalculatorDialog.keyHeight, 373f)
                args.putInt(ForceCalculatorDialog.keyType, ForceCalculatorDialog.TYPE_THIRD)
                args.putInt(ForceCalculatorDialog.keyTitle, R.string.pls_select_gpu)
                dialog.arguments = args
                dialog.show(supportFragmentManager, "ForceCalculatorDialog")
                dialog.callback = SelectionCallback(ForceCalculatorDialog.TYPE_THIRD)
                return
            }

            if (id == R.id.start_calculator) {
                StatisticsUtils.onEvent(this@ForceCalculatorForHardwareActivity, StatisticsUtils.startCalculatorEvent)
            }
        }

        super.onClick(v)
    }

    /**
     * Updates the label and stored selection for the given type, then rewrites the power field
     * with the summed draw of whatever is selected. This overwrites anything the user typed there.
     */
    override fun applySelection(type: Int, coin: CoinItem) {
        if (type == ForceCalculatorDialog.TYPE_THIRD) {
            mGpuText.text = coin.name
            selectedGpu = coin
        } else if (type == ForceCalculatorDialog.TYPE_SECOND) {
            mCpuText.text = coin.name
            selectedCpu = coin
        }

        // total power draw of the selected CPU and GPU
        var powerCount = 0
        // A missing selection adds nothing, e.g. only a GPU with powerWaste 250 gives "250", while
        // CPU 65 plus GPU 250 gives "315".
        selectedCpu?.apply {
            powerCount += powerWaste
        }
        selectedGpu?.apply {
            powerCount += powerWaste
        }
        // setText also fires the TextWatcher that initViews registers on this field.
        mPowerWaste.setText(powerCount.toString())
    }

    /**
     * Must run before any other method here, since every lateinit view field is assigned in it.
     */
    override fun initViews() {
        setContentView(R.layout.activity_force_calculator_for_cpu)

        mLoadingView = findViewById(R.id.empty_layout)
        mLoadingView.bindLoadView(findViewById(R.id.content_layout))
        findViewById<View>(R.id.cpu_layout).setOnClickListener(this)
        findViewById<View>(R.id.gpu_layout).setOnClickListener(this)
        findViewById<View>(R.id.select_cpu).setOnClickListener(this)
        findViewById<View>(R.id.select_gpu).setOnClickListener(this)

        mStartCalculatorView = findViewById(R.id.start_calculator)
        mStartCalculatorView.setOnClickListener(this)
        // The start view begins unclickable and is switched on only by updateStartButtonState.
        mStartCalculatorView.isClickable = false

        mCpuText = findViewById(R.id.cpu_text)
        mGpuText = findViewById(R.id.gpu_text)
        mPowerWaste = findViewById(R.id.power_waste)
        mPowerCost = findViewById(R.id.power_cost)

        mPowerWaste.addTextChangedListener(this)
        mPowerCost.addTextChangedListener(this)
        // Both inputs pass through the shared coinFilter and are capped at six characters.
        mPowerWaste.filters = arrayOf(coinFilter, InputFilter.LengthFilter(6))
        mPowerCost.filters = arrayOf(coinFilter, InputFilter.LengthFilter(6))

        // Retrying from the error layout reruns the whole load.
        mLoadingView.setOnRefreshListener(object : LoadingErrorLayout.OnRefreshListener{
            override fun refresh() {
                loadCoinsAndCompanies()
            }
        })
    }

    /**
     * Shows the loading state and issues a GET. An object response is parsed from data.gpus and
     * data.cpus into CoinItem(name, id) with powerWaste, where org.json's opt getters give "" or 0
     * for missing fields. An array response shows the content without parsing, and a failure shows
     * the error layout.
     */
    override fun loadCoinsAndCompanies() {
        mLoadingView.showLoading()
        val callback = object : JsonCallback() {
            override fun onSuccess(resp: JSONObject?) {
                resp?.apply {
                    optJSONObject("data")?.apply {
                        optJSONArray("gpus")?.apply {
                            val length = length()
                            for (i in 0 until length) {
                                optJSONObject(i).apply {
                                    gpuList.add(CoinItem(optString("gpu_name"), optInt("id")).apply {
                                        powerWaste = optInt("power_waste")
                                    })
                                }
                            }
                        }
                        optJSONArray("cpus")?.apply {
                            val length = length()
                            for (i in 0 until length) {
                                optJSONObject(i).apply {
                                    cpuList.add(CoinItem(optString("cpu_name"), optInt("id")).apply {
                                        powerWaste = optInt("power_waste")
                                    })
                                }
                            }
                        }
                    }
                }
                // The GPU is applied before the CPU, so after both calls the power field holds the
                // sum for both first entries.
                if (gpuList.size > 0) {
                    applySelection(ForceCalculatorDialog.TYPE_THIRD, gpuList[0])
                }

                if (cpuList.size > 0) {
                    applySelection(ForceCalculatorDialog.TYPE_SECOND, cpuList[0])
                }

                mLoadingView.showData()
            }

            override fun onSuccess(resp: JSONArray?) {
                mLoadingView.showData()
            }

            override fun onFailure(errorCode: Int) {
                mLoadingView.showError()
            }
        }

        HttpClient.instance.get("${HttpApi.API_URL}mobile/suanlijisuan/getComputationalNeedCpusAndGpus", HttpApi.getParams(), callback)
    }

    /**
     * Enables the start view only when both parts are selected and their ids are not both 0. For
     * example, CPU 0 with GPU 5 enables it, CPU 3 with GPU 0 enables it, and CPU 0 with GPU 0
     * disables it.
     */
    override fun updateStartButtonState() {
        val powerCostStr = mPowerCost.text.toString()
        val powerWasteStr = mPowerWaste.text.toString()
        val enable = selectedCpu != null && selectedGpu != null && (if (selectedCpu?.id == 0) {
            selectedGpu?.id != 0
        } else {
            true
        })

        // isSelected mirrors isClickable so the view's selected state tracks whether it can be
        // pressed.
        mStartCalculatorView.isSelected = enable
        mStartCalculatorView.isClickable = enable
    }

    /**
     * Sends the selected ids with the two figures, using "0" for an empty field, while a loading
     * dialog is shown.
     */
    override fun startCalculation() {
        val powerCostStr = mPowerCost.text.toString()
        val powerWasteStr = mPowerWaste.text.toString()
        if (selectedGpu == null || selectedCpu == null) {
            return
        }

        val pCost = if (TextUtils.isEmpty(powerCostStr)) "0" else powerCostStr
        val pWaste = if (TextUtils.isEmpty(powerWasteStr)) "0" else powerWasteStr
        val loadingDialog = WithdrawLoadingDialogFragment.newLoadingInstance(resources.getString(R.string.loading), supportFragmentManager)
        // The ids are captured before the request, while the names are read again from the
        // selections when the response arrives.
        val cpuKey = selectedCpu!!.id
        val gpuKey = selectedGpu!!.id
        HttpClient.instance.get("${HttpApi.API_URL}mobile/suanlijisuan/getComputationalByGpuAndCpu", HttpApi.getParams().apply {
            put("cpuKey", cpuKey)
            put("gpuKey", gpuKey)
            put("powerWaste", pWaste)
            put("electricityFees", pCost)
        }, object : JsonCallback(){
            override fun onSuccess(resp: JSONObject?) {
                resp?.apply {
                    // The whole response object is passed to openResult as a string, with the part
                    // names and two empty strings.
                    openResult(this.toString(), selectedCpu!!.name, selectedGpu!!.name, "", "")
                }
                // The dialog is dismissed on every outcome; dismissAllowingStateLoss avoids an
                // exception if the activity state has already been saved.
                loadingDialog.dismissAllowingStateLoss()
            }

            override fun onSuccess(resp: JSONArray?) {
                loadingDialog.dismissAllowingStateLoss()
            }

            override fun onFailure(errorCode: Int) {
                loadingDialog.dismissAllowingStateLoss()
            }

        })
    }
}
