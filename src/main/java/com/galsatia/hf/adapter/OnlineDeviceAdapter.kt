/*
 * Binds OnlineDeviceModel rows with the device name, the profit as cny and btc, and up to two
 * "algorithm - rate" lines from onlineDevciceRateList.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.model.OnlineDeviceModel

class OnlineDeviceAdapter(context: Context, layoutId: Int) : CommonAdapter<OnlineDeviceModel>(context, layoutId) {

    override fun convert(holder: CommonAdapter.CommonViewHolder?, item: OnlineDeviceModel?) {
        if (holder != null && mContext != null && item != null) {
            (holder.getView(R.id.online_device_name) as TextView).text = item.onlineDevciceName
            val profit = item.onlineDevciceProfit
            // Without a profit object, the money and btc views keep whatever text they already
            // had.
            if (profit != null) {
                (holder.getView(R.id.online_device_money) as TextView).text = profit.cny
                (holder.getView(R.id.online_device_btc) as TextView).text = profit.btc
            }
            // Only lists of size 1 or 2 are handled; an empty list, or one with three or more
            // entries, leaves both ability views unchanged.
            if (item.onlineDevciceRateList.size > 0) {
                // For example, a single rate with algorithm A and rate 10 shows "A - 10" in
                // ability0 and hides ability1.
                if (item.onlineDevciceRateList.size == 1) {
                    val rate = item.onlineDevciceRateList.get(0)
                    (holder.getView(R.id.online_device_ability0) as TextView).text = rate.algorithm + " - " + rate.rate
                    (holder.getView(R.id.online_device_ability1) as TextView).visibility = View.GONE
                }
                // ability1 is made visible again because a reused row may have hidden it for a
                // one-rate item.
                if (item.onlineDevciceRateList.size == 2) {
                    val rate0 = item.onlineDevciceRateList.get(0)
                    val rate1 = item.onlineDevciceRateList.get(1)
                    (holder.getView(R.id.online_device_ability0) as TextView).text = rate0.algorithm + " - " + rate0.rate
                    (holder.getView(R.id.online_device_ability1) as TextView).visibility = View.VISIBLE
                    (holder.getView(R.id.online_device_ability1) as TextView).text = rate1.algorithm + " - " + rate1.rate
                }
            }
        }
    }
}
