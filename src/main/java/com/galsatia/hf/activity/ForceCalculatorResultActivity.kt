/*
 * Shows the result of a mining calculation. onCreate reads a JSON result and CPU, GPU, coin and
 * force strings from the launching Intent. It turns each of the day, week and month objects under
 * "data" into a CalculatorModel and shows them as pages of a ViewPager, with one tab title for
 * each page. The month result also fills a CalculatorSharePicLayout, which the share button saves
 * as an image and hands to ShareDialogFragment. calculatorModels and tabTitles are filled in step,
 * so page i and tab i describe the same period, and hasDetails decides both the share texts and
 * the flag passed to each page fragment.
 */
package com.galsatia.hf.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.View

import com.flyco.tablayout.SlidingTabLayout
import com.gyf.barlibrary.ImmersionBar
import com.galsatia.hf.R
import com.galsatia.hf.dialog.ShareDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.ScreenshotUtil
import com.galsatia.hf.fragment.ForceCalculatorResultFragment
import com.galsatia.hf.model.CalculatorModel
import com.galsatia.hf.widget.CalculatorSharePicLayout

import org.json.JSONObject

class ForceCalculatorResultActivity : BaseActivity(), View.OnClickListener {
  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.left_back -> {
        finish()
      }
      R.id.share -> {
        StatisticsUtils.onEvent(this, StatisticsUtils.shareEvent)
        // The share view is saved as it is now, so its texts are only filled in when onCreate
        // found month data. The dialog opens only when a non-empty file value comes back.
        val file = ScreenshotUtil.saveViewAsImage(this, mShareView)
        if (!TextUtils.isEmpty(file)) {
          ShareDialogFragment.newShareImageInstance(supportFragmentManager, file)
        }
      }
      R.id.recalculator -> {
        // Recalculating simply closes this screen after the event is reported, the same as the
        // back button.
        StatisticsUtils.onEvent(this, StatisticsUtils.recalculateEvent)
        finish()
      }
      else -> {

      }
    }
  }

  /**
   * These start empty and are replaced in onCreate from the extras under the companion keys. The
   * share texts read them.
   */
  private var cpuInfo = ""
  private var gpuInfo = ""
  private var coinInfo = ""
  private var forceInfo = ""

  lateinit var mTab: SlidingTabLayout
  lateinit var mViewPager: ViewPager
  lateinit var mShareView: CalculatorSharePicLayout

  /**
   * Kept parallel to tabTitles: each parsed period adds one model and one title, always in the
   * order day, week, month.
   */
  private val calculatorModels = mutableListOf<CalculatorModel>()
  private val tabTitles = mutableListOf<String>()
  /**
   * True when "data" has a "gpuInfo" or "cpuInfo" key. One key is enough.
   */
  private var hasDetails = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_force_calculator_result)
    val infoStr = intent.getStringExtra(INFO)
    cpuInfo = intent.getStringExtra(CPU)
    gpuInfo = intent.getStringExtra(GPU)
    coinInfo = intent.getStringExtra(COIN)
    forceInfo = intent.getStringExtra(FORCE)
    ImmersionBar.setTitleBar(this, findViewById(R.id.actionbar_layout))
    mTab = findViewById(R.id.tab)
    mViewPager = findViewById(R.id.viewpager)
    mShareView = findViewById(R.id.share_view)
    findViewById<View>(R.id.share).setOnClickListener(this)
    findViewById<View>(R.id.recalculator).setOnClickListener(this)
    findViewById<View>(R.id.left_back).setOnClickListener(this)
    // The constructor throws if the info extra is not a valid JSON object, so whoever starts this
    // screen must pass one.
    val jsonObject = JSONObject(infoStr)
    val datas = jsonObject.optJSONObject("data")
    if (datas != null) {
      hasDetails = datas.has("gpuInfo") || datas.has("cpuInfo")
      // optString gives "" when the key is missing. Every period model gets the same maxInfo
      // value.
      val maxInfo = datas.optString("maxInfo")
      val dayJson = datas.optJSONObject("infoOfDay")
      val weekJson = datas.optJSONObject("infoOfWeek")
      val monthJson = datas.optJSONObject("infoOfMonth")
      // A missing period is skipped, so the pager can end up with zero to three pages.
      if (dayJson != null) {
        val dayModel = CalculatorModel(dayJson)
        dayModel.singleProfitBtc = maxInfo
        calculatorModels.add(dayModel)
        tabTitles.add("一天")
      }
      if (weekJson != null) {
        val weekModel = CalculatorModel(weekJson)
        weekModel.singleProfitBtc = maxInfo
        calculatorModels.add(weekModel)
        tabTitles.add("一周")
      }
      if (monthJson != null) {
        val monthModel = CalculatorModel(monthJson)
        monthModel.singleProfitBtc = maxInfo
        calculatorModels.add(monthModel)
        tabTitles.add("一月")

        // Worked example: produceBtc "0.0123BTC" becomes "0.0123btc", then "0.0123". The month_btc
        // text is then appended to it.
        var btc = monthModel.produceBtc.toLowerCase()
        btc = btc.replace("btc", "")
        val btcStr = resources.getString(R.string.month_btc)
        val builder = SpannableStringBuilder(btc)
        val btcSpan = SpannableStringBuilder(btcStr)
        // The 16dp size is turned into pixels and covers only the appended month_btc text, not the
        // number.
        btcSpan.setSpan(
          AbsoluteSizeSpan(
            DisplayUtil.dp2px(
              mShareView.context, 16.0f)
          ), 0,
          btcSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(btcSpan)
        mShareView.shareBtc?.text=builder
        // Example: produceCny "85.3元" is shown as "≈85.3".
        var cnyStr = monthModel.produceCny
        cnyStr = cnyStr.replace("元", "")
        mShareView.setShareBtcCny("≈$cnyStr")
        // With device details, the share card lists CPU and GPU. Otherwise it lists coin type and
        // force, using the extras read above.
        mShareView.setShareInfoTitle(if (hasDetails) {
          resources.getString(R.string.use_devices)
        } else {
          resources.getString(R.string.select_coin_force)
        })
        mShareView.setShareInfo1(if(hasDetails){
          "CPU:$cpuInfo"
        }else{
          "${resources.getString(R.string.coin_type)}:$coinInfo"
        })
        mShareView.setShareInfo2(if (hasDetails) {
          "GPU:$gpuInfo"
        } else {
          "${resources.getString(R.string.force)}:$forceInfo"
        })

      }
    }
    // The models and moreDetails are set before the adapter is attached, so the page count and
    // each page's flag are correct when the pager first reads them.
    val adapter = ViewPagerAdapter(supportFragmentManager)
    adapter.models.clear()
    adapter.models.addAll(calculatorModels)
    adapter.moreDetails = hasDetails
    mViewPager.adapter = adapter
    // The titles array has one entry for each page. The tab layout is only bound when at least one
    // period was parsed.
    if (tabTitles.size > 0) {
      mTab.setViewPager(mViewPager, tabTitles.toTypedArray())
    }
    // Reports "1" only when both the CPU and GPU extras are non-empty, and "2" in every other
    // case, including when only one of them is set.
    if (!TextUtils.isEmpty(cpuInfo) && !TextUtils.isEmpty(gpuInfo)) {
      StatisticsUtils.onEvent(this, StatisticsUtils.resultEvent, "1")
    } else {
      StatisticsUtils.onEvent(this, StatisticsUtils.resultEvent, "2")
    }
  }

  /**
   * Does the same parsing as onCreate, but appends to calculatorModels and tabTitles without
   * clearing them and never touches the adapter. The pager shows new entries only after an adapter
   * is built again from these lists.
   */
  private  fun populateFromJson(jsonStr: String) {
    val jsonObject = JSONObject(jsonStr)
    val datas = jsonObject.optJSONObject("data")
    if (datas != null) {
      hasDetails = datas.has("gpuInfo") || datas.has("cpuInfo")
      val maxInfo = datas.optString("maxInfo")

      val dayJson = datas.optJSONObject("infoOfDay")
      val weekJson = datas.optJSONObject("infoOfWeek")
      val monthJson = datas.optJSONObject("infoOfMonth")
      if (dayJson != null) {
        val dayModel = CalculatorModel(dayJson)
        dayModel.singleProfitBtc = maxInfo
        calculatorModels.add(dayModel)
        tabTitles.add("一天")
      }
      if (weekJson != null) {
        val weekModel = CalculatorModel(weekJson)
        weekModel.singleProfitBtc = maxInfo
        calculatorModels.add(weekModel)
        tabTitles.add("一周")
      }
      if (monthJson != null) {
        val monthModel = CalculatorModel(monthJson)
        monthModel.singleProfitBtc = maxInfo
        calculatorModels.add(monthModel)
        tabTitles.add("一月")

        var btc = monthModel.produceBtc.toLowerCase()
        btc = btc.replace("btc", "")
        val btcStr = resources.getString(R.string.month_btc)
        val builder = SpannableStringBuilder(btc)
        val btcSpan = SpannableStringBuilder(btcStr)
        btcSpan.setSpan(
          AbsoluteSizeSpan(
            DisplayUtil.dp2px(
              mShareView.context, 16.0f)
          ), 0,
          btcSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(btcSpan)
        mShareView.shareBtc?.text=builder
        var cnyStr = monthModel.produceCny
        cnyStr = cnyStr.replace("元", "")
        mShareView.setShareBtcCny("≈$cnyStr")
        mShareView.setShareInfoTitle(if (hasDetails) {
          resources.getString(R.string.use_devices)
        } else {
          resources.getString(R.string.select_coin_force)
        })
        mShareView.setShareInfo1(if(hasDetails){
          "CPU:$cpuInfo"
        }else{
          "${resources.getString(R.string.coin_type)}:$coinInfo"
        })
        mShareView.setShareInfo2(if (hasDetails) {
          "GPU:$gpuInfo"
        } else {
          "${resources.getString(R.string.force)}:$forceInfo"
        })

      }


    }
  }

  /**
   * Forwards the raw info JSON unchanged under the key of ForceCalculatorResultInfoActivity.
   * Nothing starts when the extra is absent or empty.
   */
  private fun openInfoScreen() {
    val infoJson = intent.getStringExtra(INFO)
    if (!TextUtils.isEmpty(infoJson)) {
      val intent = Intent(this, ForceCalculatorResultInfoActivity::class.java)
      intent.putExtra(ForceCalculatorResultInfoActivity.infoKey, infoJson)
      startActivity(intent)
    }
  }

  /**
   * onCreate reads its extras under these keys, and start writes them under the same keys, so the
   * two must stay in step.
   */
  companion object {
    val INFO = "info"
    val CPU = "cpu"
    val GPU = "gpu"
    val COIN = "coin"
    val FORCE = "force"
    /**
     * Does nothing for an empty info string. With a null context, the Intent is built but never
     * started.
     */
    private fun start(context: Context?, info: String, cpuStr: String, gpuStr: String, coin: String,forceStr: String) {
      if (!TextUtils.isEmpty(info)) {
        val intent = Intent(context, ForceCalculatorResultActivity::class.java)
        intent.putExtra(INFO, info)
        intent.putExtra(CPU, cpuStr)
        intent.putExtra(GPU, gpuStr)
        intent.putExtra(COIN, coin)
        intent.putExtra(FORCE, forceStr)
        context?.startActivity(intent)
      }
    }
  }

  /**
   * Gives each page a fresh ForceCalculatorResultFragment for one CalculatorModel. The contents of
   * models decide the page count.
   */
  class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val models = mutableListOf<CalculatorModel>()

    var moreDetails = false

    private fun setModels(models: List<CalculatorModel>) {
      this.models.clear()
      this.models.addAll(models)
    }

    /**
     * Reads moreDetails when the fragment is created. Changing the flag later has no effect on
     * pages that already exist. The fragment gets the model under "model" and the flag under
     * "more".
     */
    override fun getItem(position: Int): Fragment {
      val model = models[position]
      val details = moreDetails
      val fragment = ForceCalculatorResultFragment()
      val bundle = Bundle()
      bundle.putParcelable("model", model)
      bundle.putBoolean("more", details)
      fragment.arguments = bundle
      return fragment
    }

    /**
     * Must match the number of tab titles, which onCreate ensures by filling both lists together.
     */
    override fun getCount(): Int {
      return models.size
    }
  }
}
