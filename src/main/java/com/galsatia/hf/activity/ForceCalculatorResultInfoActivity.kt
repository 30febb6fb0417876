/*
 * Shows the algorithms a device supports, read from a JSON string passed in as an intent extra.
 * start() launches the screen only when that string is non-empty. onCreate reads the extra, finds
 * the list view and calls loadInfo. loadInfo flattens the JSON into one list: a CPU header with
 * its algorithm rows, then a GPU header with its rows. That list goes to an InfoAdapter in a
 * vertical LinearLayoutManager.
 */
package com.galsatia.hf.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import com.galsatia.hf.R
import com.galsatia.hf.adapter.InfoAdapter
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.model.AlgorithmItem
import com.galsatia.hf.model.HeaderItem
import org.json.JSONObject

class ForceCalculatorResultInfoActivity : BaseActionBarActivity() {

    /**
     * Assigned in onCreate before loadInfo runs, because loadInfo sets its adapter and layout
     * manager.
     */
    lateinit var recyclerView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_calculator_detail)
        setLeftImage(R.mipmap.action_bar_back, this)
        val title = resources.getString(R.string.detail_force)
        setCustomTitle(title)
        val info = intent.getStringExtra(infoKey)
        recyclerView = findViewById(R.id.recycler)
        loadInfo(info)
        StatisticsUtils.onPageStart(this)
    }

    private fun loadInfo(info: String) {
        val datas = ArrayList<Any>()
        // The JSONObject constructor throws JSONException on malformed text, so bad input fails
        // here before any rows are built.
        val root = JSONObject(info)
        val data = root.optJSONObject("data")
        // When "data" is missing, no adapter is attached and the list stays empty.
        if (null != data) {
            val cpuInfos = data.optJSONArray("cpuInfo")
            // A section header is added only for a non-empty array, so "cpuInfo": [] produces no
            // CPU header.
            if (null != cpuInfos && cpuInfos.length() > 0) {
                val header = HeaderItem("CPU" + resources.getString(R.string.device_support_force))
                datas.add(header);
                val length = cpuInfos.length()
                // The range 0..length-1 is inclusive, so it visits every index. Entries that are
                // not objects are skipped, and missing keys become "" through optString.
                for ( i in 0..length-1) {
                    val item = cpuInfos.optJSONObject(i)
                    if (null != item) {
                        val algorithm = item.optString("algorithm")
                        val profit = item.optString("profit")
                        val rate = item.optString("rate")
                        val algorithmItem = AlgorithmItem()
                        algorithmItem.algorithm = algorithm
                        // The JSON "rate" value is stored in the item's force field.
                        algorithmItem.force = rate
                        algorithmItem.profit = profit
                        datas.add(algorithmItem)
                    }
                }
            }
            // Parsed after the CPU array, so GPU rows always come after CPU rows in the list.
            val gpuInfos = data.optJSONArray("gpuInfo")
            if (null != gpuInfos && gpuInfos.length() > 0) {
                val header = HeaderItem("GPU" + resources.getString(R.string.device_support_force))
                datas.add(header);
                val length = gpuInfos.length()
                for ( i in 0..length-1) {
                    val item = gpuInfos.optJSONObject(i)
                    if (null != item) {
                        val algorithm = item.optString("algorithm")
                        val profit = item.optString("profit")
                        val rate = item.optString("rate")
                        val algorithmItem = AlgorithmItem()
                        algorithmItem.algorithm = algorithm
                        algorithmItem.force = rate
                        algorithmItem.profit = profit
                        datas.add(algorithmItem)
                    }
                }
            }
            // Built even when both arrays are empty; the adapter then receives an empty list.
            val infoAdapter = InfoAdapter(this)
            infoAdapter.setData(datas)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = infoAdapter
        }
    }

    companion object Launcher {
        val infoKey = "info"

        fun start(context: Context?, info: String) {
            // An empty info string launches nothing. A null context also starts nothing, because
            // of the safe call below.
            if (!TextUtils.isEmpty(info)) {
                val intent = Intent(context, ForceCalculatorResultInfoActivity::class.java)
                intent.putExtra(infoKey, info)
                context?.startActivity(intent)
            }
        }
    }
}
