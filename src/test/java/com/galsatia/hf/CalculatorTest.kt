/*
 * Tests the mining-profit calculator. ForceCalculatorActivity takes a coin and hash rate, and
 * ForceCalculatorForHardwareActivity takes a CPU, GPU and power cost. Each sends its inputs to the
 * server and opens ForceCalculatorResultActivity, with the whole reply as a JSON string extra.
 * That screen shows one pager page per period in the reply and a share card, and it links to
 * ForceCalculatorResultInfoActivity for per-algorithm detail. Helpers pick rows in the
 * ForceCalculatorDialog picker, start a calculation and read the reply back from the intent. Share
 * outcomes are recorded by a UMShareListener.
 */
package com.galsatia.hf

import android.Manifest
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galsatia.hf.activity.ForceCalculatorActivity
import com.galsatia.hf.activity.ForceCalculatorForHardwareActivity
import com.galsatia.hf.activity.ForceCalculatorResultActivity
import com.galsatia.hf.activity.ForceCalculatorResultInfoActivity
import com.galsatia.hf.dialog.ForceCalculatorDialog
import com.galsatia.hf.dialog.ShareDialogFragment
import com.galsatia.hf.server.StubServer
import com.galsatia.hf.utils.FileUtil
import com.galsatia.hf.utils.RouterUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class CalculatorTest : AppTest() {

    /**
     * `launch` settles, so the coin and unit lists have loaded before a test touches them.
     */
    private fun openCalculator(intent: Intent? = null) = launch(ForceCalculatorActivity::class, intent)

    /** Opens a picker with [opener], checks which row is marked, taps [row]. */
    private fun pick(activity: ForceCalculatorActivity, opener: Int, marked: String, row: Int) {
        activity.findViewById<View>(opener).performClick()
        idle()
        val dialog = activity.fragment("ForceCalculatorDialog") as ForceCalculatorDialog
        val rows = dialog.mRecycler
        val names = (0 until rows.childCount).map { (rows.getChildAt(it).findViewById<TextView>(R.id.item_text)).text.toString() }
        val shown = (0 until rows.childCount).filter { rows.getChildAt(it).findViewById<View>(R.id.item_choice).visibility == View.VISIBLE }
        // A list holding one index, so no mark, two marks or a missing name (index -1) all fail.
        assertEquals(listOf(names.indexOf(marked)), shown)
        rows.getChildAt(row).performClick()
        idle()
        // Picking a row closes the picker.
        assertNull(activity.fragment("ForceCalculatorDialog"))
    }

    /** Clicks "start" and checks the loading dialog is up until the reply; returns the result's intent. */
    private fun start(activity: ForceCalculatorActivity): Intent {
        activity.findViewById<View>(R.id.start_calculator).performClick()
        // The loading dialog is added by a transaction that has not run yet. Without this, the
        // lookup would find nothing even while loading.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.fragment("WithdrawLoadingDialogFragment"))
        settle()
        assertNull(activity.fragment("WithdrawLoadingDialogFragment"))
        return activity.opened(ForceCalculatorResultActivity::class)
    }

    /** 9.5 GH/s of LTC, power and its price left empty. */
    private fun coinResult(): Intent {
        val activity = openCalculator()
        // In the picker, row 1 of the coins is LTC and row 3 of the units is GH/s, as
        // `calculateByCoinAndHashRate` shows.
        pick(activity, R.id.b_type_select, "BTC", 1)
        pick(activity, R.id.force_select, "H/s", 3)
        activity.findViewById<EditText>(R.id.force_text).setText("9.5")
        return start(activity)
    }

    /** Ryzen 9 5950X with an RTX 3080, power at 0.5 yuan/kWh. */
    private fun hardwareResult(): Intent {
        val calculator = openCalculator()
        calculator.findViewById<View>(R.id.select_cpu_gpu).performClick()
        val activity = launch(ForceCalculatorForHardwareActivity::class, calculator.opened(ForceCalculatorForHardwareActivity::class))
        // Row 2 of each list is the Ryzen CPU and the RTX GPU, as `calculateByCpuAndGpu` shows.
        pick(activity, R.id.select_cpu, "不使用CPU", 2)
        pick(activity, R.id.select_gpu, "不使用GPU", 2)
        activity.findViewById<EditText>(R.id.power_cost).setText("0.5")
        return start(activity)
    }

    /**
     * The INFO extra holds the server's whole reply; the figures sit under `data`.
     */
    private fun data(intent: Intent) = JSONObject(intent.getStringExtra(ForceCalculatorResultActivity.INFO)).getJSONObject("data")

    /**
     * FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>". Only created pages
     * are found; any other makes `!!` throw.
     */
    private fun page(activity: ForceCalculatorResultActivity, i: Int) =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$i")!!.view!!

    /**
     * The tab views sit in the first child of `mTab`.
     */
    private fun tabs(activity: ForceCalculatorResultActivity) = (activity.mTab.getChildAt(0) as ViewGroup)

    @Test
    fun calculateByCoinAndHashRate() {
        // reached through its route path, as the server's calculator banner links it
        val main = launch(MainActivity::class)
        // Opens the calculator by its route path. The intent that `opened` checks is then used to
        // launch it.
        RouterUtils.openPage("/activity/ForceCalculatorActivity", main)
        val activity = openCalculator(main.opened(ForceCalculatorActivity::class))
        assertEquals("BTC", activity.text(R.id.b_type))
        assertEquals("H/s", activity.text(R.id.force))
        val startView = activity.findViewById<View>(R.id.start_calculator)
        // Start stays unclickable until a hash rate is typed.
        assertFalse(startView.isClickable)
        // The coin row's layout opens the same picker as its select view.
        pick(activity, R.id.b_type_layout, "BTC", 1)
        assertEquals("LTC", activity.text(R.id.b_type))
        pick(activity, R.id.force_select, "H/s", 3)
        assertEquals("GH/s", activity.text(R.id.force))
        pick(activity, R.id.b_type_select, "LTC", 1)
        activity.findViewById<EditText>(R.id.force_text).setText("9.5")
        // A filled form makes start both clickable and selected.
        assertTrue(startView.isClickable && startView.isSelected)
        val intent = start(activity)
        assertEquals("LTC", intent.getStringExtra(ForceCalculatorResultActivity.COIN))
        assertEquals("9.5GH/s", intent.getStringExtra(ForceCalculatorResultActivity.FORCE))
        // The coin path sends no CPU, so the extra is empty.
        assertEquals("", intent.getStringExtra(ForceCalculatorResultActivity.CPU))
        // the server computed 9.5 GH/s of LTC; the empty power fields went as "0"
        val day = data(intent).getJSONObject("infoOfDay")
        assertEquals("0.000247 BTC", day.getString("produceBtc"))
        assertEquals("0.00元", day.getString("electricityFeesCny"))
    }

    @Test
    fun hashRateInputFilterAndStartButton() {
        val activity = openCalculator()
        val force = activity.findViewById<EditText>(R.id.force_text)
        val startView = activity.findViewById<View>(R.id.start_calculator)
        // The input filter turns a leading "." into "0.". It drops a second dot and keeps at most
        // four decimals, so "." then "." then "12345" gives "0.1234".
        force.setText(".")
        assertEquals("0.", force.text.toString())
        force.append(".")
        force.append("12345")
        assertEquals("0.1234", force.text.toString())
        assertTrue(startView.isClickable)
        force.setText("")
        assertFalse(startView.isClickable || startView.isSelected)
    }

    @Test
    fun listsFailToLoadThenRetry() {
        // Stopping the server before launch makes the list request fail, so the error layout
        // replaces the content and no coin is shown.
        StubServer.start().stop()
        val activity = openCalculator()
        val error = activity.findViewById<View>(R.id.error_layout)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.content_layout).visibility)
        assertEquals("", activity.text(R.id.b_type))
        StubServer.start()
        // Tapping the error layout retries the lists.
        error.performClick()
        settle()
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.content_layout).visibility)
        assertEquals("BTC", activity.text(R.id.b_type))
        assertEquals("H/s", activity.text(R.id.force))
    }

    @Test
    fun calculateByCpuAndGpu() {
        val calculator = openCalculator()
        calculator.findViewById<View>(R.id.select_cpu_gpu).performClick()
        val activity = launch(ForceCalculatorForHardwareActivity::class, calculator.opened(ForceCalculatorForHardwareActivity::class))
        val power = activity.findViewById<EditText>(R.id.power_waste)
        val startView = activity.findViewById<View>(R.id.start_calculator)
        // the first CPU and GPU ("none", id 0 both) are preselected: nothing to calculate yet
        assertEquals("不使用CPU", activity.text(R.id.cpu_text))
        assertEquals("不使用GPU", activity.text(R.id.gpu_text))
        // The power field sums the wattage of the chosen devices; "none" counts as 0.
        assertEquals("0", power.text.toString())
        assertFalse(startView.isClickable)
        // a GPU alone is enough
        pick(activity, R.id.gpu_layout, "不使用GPU", 2)
        // The GPU alone gives 220. With the CPU added it becomes 325, so the CPU contributes 105.
        assertEquals("220", power.text.toString())
        assertTrue(startView.isClickable && startView.isSelected)
        // The CPU layout opens the same picker as its select view.
        pick(activity, R.id.cpu_layout, "不使用CPU", 2)
        assertEquals("AMD Ryzen 9 5950X", activity.text(R.id.cpu_text))
        assertEquals("NVIDIA RTX 3080", activity.text(R.id.gpu_text))
        assertEquals("325", power.text.toString())
        val result = start(activity)
        assertEquals("AMD Ryzen 9 5950X", result.getStringExtra(ForceCalculatorResultActivity.CPU))
        assertEquals("NVIDIA RTX 3080", result.getStringExtra(ForceCalculatorResultActivity.GPU))
        // RandomX 15 KH/s plus KawPow 48 MH/s (the GPU's better algorithm); 325 W, empty price sent as "0"
        val day = data(result).getJSONObject("infoOfDay")
        assertEquals("0.00001656 BTC", day.getString("produceBtc"))
        assertEquals("0.00元", day.getString("electricityFeesCny"))
    }

    @Test
    fun resultTabsPagesShareCardAndRecalculate() {
        val intent = coinResult()
        val activity = launch(ForceCalculatorResultActivity::class, intent)
        val tabs = tabs(activity)
        // One tab per period: day, week, month.
        assertEquals(listOf("一天", "一周", "一月"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        assertEquals(3, activity.mViewPager.adapter!!.count)
        // Tabs and pager follow each other both ways: a tab click moves the pager, and moving the
        // pager moves the selection.
        tabs.getChildAt(2).performClick()
        idle()
        assertEquals(2, activity.mViewPager.currentItem)
        activity.mViewPager.currentItem = 1
        idle()
        assertTrue(tabs.getChildAt(1).isSelected)
        assertFalse(tabs.getChildAt(2).isSelected)
        // Page 0 still exists with page 1 current, because the pager keeps neighbouring pages.
        val day = page(activity, 0)
        assertEquals("0.000247 BTC", day.text(R.id.produce_btc))
        assertEquals("111.64元", day.text(R.id.profit_cny))
        // Matches 111.64 yuan per day over 9.5 GH/s, rounded to two places.
        assertEquals("11.75", day.text(R.id.single_profit_cny))
        assertTrue(day.findViewById<TextView>(R.id.unit).text.endsWith("( 元/GH/s )"))
        assertTrue(day.findViewById<TextView>(R.id.detail_hint).text.contains("LTC"))
        // The detail row is hidden on the coin path.
        assertEquals(View.GONE, day.findViewById<View>(R.id.detail_layout).visibility)
        // the share card: month output and the chosen coin and hash rate
        val card = activity.mShareView
        // Month output is 30 times the day's 0.000247: 0.00741.
        assertEquals("0.00741 " + activity.getString(R.string.month_btc), card.text(R.id.share_btc))
        assertEquals("≈3349.32", card.text(R.id.share_btc_cny))
        assertEquals(activity.getString(R.string.select_coin_force), card.text(R.id.share_info_title))
        assertEquals(activity.getString(R.string.coin_type) + ":LTC", card.text(R.id.share_info_1))
        assertEquals(activity.getString(R.string.force) + ":9.5GH/s", card.text(R.id.share_info_2))
        activity.findViewById<View>(R.id.recalculator).performClick()
        // Recalculate finishes the result screen, which returns to the form.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hardwareResultShowsDetailRowAndOnlyPresentPeriods() {
        val intent = hardwareResult()
        val activity = launch(ForceCalculatorResultActivity::class, intent)
        val card = activity.mShareView
        assertEquals(activity.getString(R.string.use_devices), card.text(R.id.share_info_title))
        assertEquals("CPU:AMD Ryzen 9 5950X", card.text(R.id.share_info_1))
        assertEquals("GPU:NVIDIA RTX 3080", card.text(R.id.share_info_2))
        val day = page(activity, 0)
        // 325 W for 24 h is 7.8 kWh, and at 0.5 yuan/kWh that is 3.90 yuan.
        assertEquals("3.90元", day.text(R.id.electricity_fees_cny))
        assertEquals("0.00000793 BTC", day.text(R.id.profit_btc))
        assertEquals(View.VISIBLE, day.findViewById<View>(R.id.detail_layout).visibility)
        day.findViewById<View>(R.id.detail).performClick()
        val info = activity.opened(ForceCalculatorResultInfoActivity::class)
        // The detail screen receives the same reply string the result screen was given.
        assertEquals(intent.getStringExtra(ForceCalculatorResultActivity.INFO), info.getStringExtra(ForceCalculatorResultInfoActivity.infoKey))
        // a reply without the week: two tabs, day and month
        val reply = JSONObject(intent.getStringExtra(ForceCalculatorResultActivity.INFO))
        // Tabs and pages are built only from the periods present in the reply, so dropping the
        // week leaves two.
        reply.getJSONObject("data").remove("infoOfWeek")
        intent.putExtra(ForceCalculatorResultActivity.INFO, reply.toString())
        val partial = launch(ForceCalculatorResultActivity::class, intent)
        val tabs = tabs(partial)
        assertEquals(listOf("一天", "一月"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        assertEquals(2, partial.mViewPager.adapter!!.count)
    }

    /**
     * Each row's text children are joined with " | ". Only laid-out rows are counted.
     */
    private fun detailRows(intent: Intent): List<String> {
        val activity = launch(ForceCalculatorResultInfoActivity::class, intent)
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i) as ViewGroup
            (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    @Test
    fun detailListsCpuThenGpuAlgorithms() {
        val reply = JSONObject(hardwareResult().getStringExtra(ForceCalculatorResultActivity.INFO))
        val info = Intent(app, ForceCalculatorResultInfoActivity::class.java)
            .putExtra(ForceCalculatorResultInfoActivity.infoKey, reply.toString())
        val support = app.getString(R.string.device_support_force)
        val rows = detailRows(info)
        // Five rows: the CPU header, one CPU algorithm, the GPU header and two GPU algorithms.
        assertEquals(5, rows.size)
        assertEquals("CPU$support", rows[0])
        assertEquals("RandomX | 15 KH/s | 0.000006 BTC/天", rows[1])
        assertEquals("GPU$support", rows[2])
        // Compared as a set, since the order of the two GPU rows is not checked.
        assertEquals(setOf("Etchash | 98 MH/s | 0.00000784 BTC/天", "KawPow | 48 MH/s | 0.00001056 BTC/天"), rows.subList(3, 5).toSet())
        // no CPU (the server sends an empty list): no CPU header, only the GPU section
        reply.getJSONObject("data").put("cpuInfo", JSONArray())
        info.putExtra(ForceCalculatorResultInfoActivity.infoKey, reply.toString())
        assertEquals(listOf("GPU$support") + rows.subList(3, 5), detailRows(info))
    }

    /**
     * Records a platform only on `onResult`, so starts, errors and cancels leave the list
     * unchanged.
     */
    private class Reports : UMShareListener {
        val platforms = mutableListOf<SHARE_MEDIA?>()
        override fun onStart(platform: SHARE_MEDIA?) {}
        override fun onResult(platform: SHARE_MEDIA?) { platforms.add(platform) }
        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {}
        override fun onCancel(platform: SHARE_MEDIA?) {}
    }

    /**
     * The listener is set after the dialog opens and replaces whatever listener it had.
     */
    private fun openShare(activity: ForceCalculatorResultActivity, reports: Reports): ShareDialogFragment {
        activity.findViewById<View>(R.id.share).performClick()
        idle()
        val dialog = activity.fragment("share_image_url") as ShareDialogFragment
        dialog.setShareListener(reports)
        return dialog
    }

    @Test
    fun shareResultImage() {
        val activity = launch(ForceCalculatorResultActivity::class, coinResult())
        val reports = Reports()
        var dialog = openShare(activity, reports)
        // The URL argument is the path of the rendered card image file.
        val image = File(dialog.arguments!!.getString("URL")!!)
        assertTrue(image.isFile && image.length() > 0)
        val root = dialog.view!!
        // An image share offers saving and hides copy-link.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.share_save_local).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.share_cp_link).visibility)
        root.findViewById<View>(R.id.share_wx).performClick()
        idle()
        assertEquals(listOf(SHARE_MEDIA.WEIXIN), reports.platforms)
        // A WeChat share reports WEIXIN and dismisses the dialog.
        assertFalse(dialog.isAdded)
        // QQ, Qzone and saving ask for the storage permission first and keep the dialog open
        dialog = openShare(activity, reports)
        for (id in listOf(R.id.share_qq, R.id.share_space, R.id.share_save_local)) {
            dialog.view!!.findViewById<View>(id).performClick()
            idle()
            // Each of the three taps requests just the storage permission, reports nothing and
            // leaves the dialog open.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
            assertTrue(dialog.isAdded)
        }
        assertEquals(listOf(SHARE_MEDIA.WEIXIN), reports.platforms)
        // Once the permission is granted, the same dialog shares to Qzone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        dialog.view!!.findViewById<View>(R.id.share_space).performClick()
        idle()
        assertEquals(listOf(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE), reports.platforms)
        // Saving shows a toast, writes one .jpg identical in bytes to the shared image, and asks
        // the media scanner to scan its path.
        openShare(activity, reports).view!!.findViewById<View>(R.id.share_save_local).performClick()
        settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.save_pic_to_dcim), ShadowToast.getTextOfLatestToast())
        val saved = File(FileUtil.getPictureDir()).listFiles()!!.filter { it.name.endsWith(".jpg") }
        assertEquals(1, saved.size)
        assertArrayEquals(image.readBytes(), saved[0].readBytes())
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(saved[0].path, scan.data!!.path)
    }
}
