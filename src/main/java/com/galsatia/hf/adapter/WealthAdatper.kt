/*
 * Shows online and offline device rows together in one RecyclerView list, picking a row layout
 * from the runtime class of each item. The init block registers five delegates. Each delegate
 * pairs one layout with a type check and a binder: the base adapter uses isForViewType to pick a
 * delegate for a position, then calls its convert with the holder. New data arrives only through
 * bindData, which replaces the whole list. Taps on a "more" row open a page through RouterUtils.
 * The clean button and long presses on offline rows open delete dialogs on the host fragment's
 * childFragmentManager.
 */
package com.galsatia.hf.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.adapter.multiItemAdapter.IRecyclerViewDelegate
import com.galsatia.hf.adapter.multiItemAdapter.MultiItemTypeAdapter
import com.galsatia.hf.adapter.multiItemAdapter.RecyclerViewHolder
import com.galsatia.hf.fragment.BaseFragment
import com.galsatia.hf.model.MoreModel
import com.galsatia.hf.model.OfflineDeviceModel
import com.galsatia.hf.model.OfflineDeviceTitleModel
import com.galsatia.hf.model.OnlineDeviceModel
import com.galsatia.hf.model.OnlineDeviceTitleModel
import com.galsatia.hf.utils.DialogFragmentUtils
import com.galsatia.hf.utils.RouterUtils

/**
 * Items are typed as Any, so the list can mix title, device and more models in any order. The
 * delegates here only claim the five model classes they test for.
 */
class WealthAdatper(fragment: BaseFragment?) : MultiItemTypeAdapter<Any>(fragment) {
    /**
     * In this file these constants are used only as the keys passed to addItemViewDelegate in the
     * init block.
     */
    var VIEW_ONLINE_TITLE = 0
        private set
    val VIEW_ONLINE_DEVICE = 1
    val VIEW_LINE = 2
    val VIEW_OFFLINE_TITLE = 3 // 离线设备
    val VIEW_OFFLINE_DEVICE = 4 // 离线设备

    init {
        addItemViewDelegate(VIEW_ONLINE_TITLE, OnLineTitle())
        addItemViewDelegate(VIEW_ONLINE_DEVICE, OnLineDevice())
        addItemViewDelegate(VIEW_LINE, More())
        addItemViewDelegate(VIEW_OFFLINE_TITLE, OffLineTitle())
        addItemViewDelegate(VIEW_OFFLINE_DEVICE, OffLineDevice())
    }

    /**
     * Replaces every row at once: it clears the data, adds the whole list, then calls
     * notifyDataSetChanged so all visible rows bind again. An empty list is ignored, so the rows
     * from the previous call stay on screen.
     */
    fun bindData(list: List<Any>) {
        if (!list.isEmpty()) {
            this.clearData()
            this.addDataAll(list)
            this.notifyDataSetChanged()
        }
    }

    // 在线设备标题
    inner class OnLineTitle : IRecyclerViewDelegate<Any> {
        /**
         * Each delegate's isForViewType claims only items of its own model class; this one takes
         * OnlineDeviceTitleModel.
         */
        override fun isForViewType(item: Any?, position: Int): Boolean {
            return item != null && item is OnlineDeviceTitleModel
        }

        override fun getItemViewLayoutId(): Int {
            return R.layout.wealth_online_title_layout
        }

        @SuppressLint("SetTextI18n")
        override fun convert(holder: RecyclerViewHolder?, item: Any?, position: Int) {
            // Binding is skipped unless holder, context and a correctly typed item are all
            // present. The online count is formatted into R.string.miner, and profit and unit are
            // copied as given.
            if (holder != null && item != null && item is OnlineDeviceTitleModel && context != null) {
                (holder.getView(R.id.online_title_device_count) as TextView).text = context.resources.getString(R.string.miner, item.onlineDeviceCount)
                (holder.getView(R.id.online_title_profit) as TextView).text = item.onlineDeviceProfit
                (holder.getView(R.id.online_title_unit) as TextView).text = item.onlineDeviceUnit
                // With one rate, the first slot is hidden and the rate goes into the second slot.
                // With two rates, both slots show in list order. An empty list, or more than two
                // entries, leaves the rate views as this holder last set them. Example: one entry
                // with algorithm "SHA256" and rate "14T" shows "SHA256 - 14T" in
                // online_title_rate2.
                if (item.onlineDeviceRateList.size > 0) {
                    if (item.onlineDeviceRateList.size == 1) {
                        (holder.getView(R.id.online_title_rate1) as TextView).visibility = View.GONE
                        val itemRate0 = item.onlineDeviceRateList[0]
                        (holder.getView(R.id.online_title_rate2) as TextView).text = itemRate0!!.algorithm + " - " + itemRate0!!.rate
                    } else if (item.onlineDeviceRateList.size == 2) {
                        // online_title_rate1 is made visible again because a holder reused from a
                        // one-rate row would still have it hidden.
                        val itemRate0 = item.onlineDeviceRateList[0]
                        (holder.getView(R.id.online_title_rate1) as TextView).visibility = View.VISIBLE
                        (holder.getView(R.id.online_title_rate1) as TextView).text = itemRate0!!.algorithm + " - " + itemRate0!!.rate
                        val itemRate1 = item.onlineDeviceRateList[1]
                        (holder.getView(R.id.online_title_rate2) as TextView).text = itemRate1!!.algorithm + " - " + itemRate1!!.rate
                    }
                }
            }
        }

    }

    // 在线设备
    inner class OnLineDevice : IRecyclerViewDelegate<Any> {
        override fun isForViewType(item: Any?, position: Int): Boolean {
            return item != null && item is OnlineDeviceModel
        }

        override fun getItemViewLayoutId(): Int {
            return R.layout.wealth_online_device_layout
        }

        @SuppressLint("SetTextI18n")
        override fun convert(holder: RecyclerViewHolder?, item: Any?, position: Int) {
            if (holder != null && context != null && item != null && item is OnlineDeviceModel) {
                (holder.getView(R.id.online_device_name) as TextView).text = item.onlineDevciceName
                // A null profit leaves the money and btc views untouched, so they keep any text
                // from an earlier binding of this holder.
                if (item.onlineDevciceProfit != null) {
                    (holder.getView(R.id.online_device_money) as TextView).text = item.onlineDevciceProfit!!.cny
                    (holder.getView(R.id.online_device_btc) as TextView).text = item.onlineDevciceProfit!!.btc
                }
                // Unlike the title row, a single rate fills the first slot (ability0) and hides
                // ability1. With two rates, ability1 is shown again so that a recycled holder
                // displays both. Any other size changes neither view.
                if (item.onlineDevciceRateList.size > 0) {
                    if (item.onlineDevciceRateList.size == 1) {
                        val rate0 = item.onlineDevciceRateList[0]
                        (holder.getView(R.id.online_device_ability0) as TextView).text = rate0!!.algorithm + " - " + rate0!!.rate
                        (holder.getView(R.id.online_device_ability1) as TextView).visibility = View.GONE
                    }
                    if (item.onlineDevciceRateList.size == 2) {
                        val rate0 = item.onlineDevciceRateList[0]
                        val rate1 = item.onlineDevciceRateList[1]
                        (holder.getView(R.id.online_device_ability0) as TextView).text = rate0!!.algorithm + " - " + rate0!!.rate
                        (holder.getView(R.id.online_device_ability1) as TextView).visibility = View.VISIBLE
                        (holder.getView(R.id.online_device_ability1) as TextView).text = rate1!!.algorithm + " - " + rate1!!.rate
                    }
                }
            }
        }
    }

    // 更多设备
    inner class More : IRecyclerViewDelegate<Any> {
        override fun isForViewType(item: Any?, position: Int): Boolean {
            return item != null && item is MoreModel
        }

        override fun getItemViewLayoutId(): Int {
            return R.layout.wealth_more_layout
        }

        override fun convert(holder: RecyclerViewHolder?, item: Any?, position: Int) {
            if (holder != null && item != null && item is MoreModel && context != null) {
                (holder.getView(R.id.online_device_more) as TextView).text = item.name
                // The model is stored as the row's tag so the click listener reads the item bound
                // most recently. A new listener is also set on every bind.
                holder.convertView.tag = item
                // GONE also removes the space view from layout, which INVISIBLE would not; it
                // shows only when isOnLine is true.
                if (item.isOnLine) {
                    holder.getView(R.id.space).visibility = View.VISIBLE
                } else {
                    holder.getView(R.id.space).visibility = View.GONE
                }
                // A tap passes the tagged model's router value and the adapter's context to
                // RouterUtils.openPage. A null tag, or a tag of another class, does nothing.
                holder.convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (v != null) {
                            val tag = v.tag
                            if (tag != null) {
                                if (tag is MoreModel) {
                                    val router = tag.router
                                    RouterUtils.openPage(router, context)
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    // 离线设备 title
    inner class OffLineTitle : IRecyclerViewDelegate<Any> {

        override fun isForViewType(item: Any?, position: Int): Boolean {
            return item != null && item is OfflineDeviceTitleModel
        }

        override fun getItemViewLayoutId(): Int {
            return R.layout.wealth_offline_title_layout
        }

        override fun convert(holder: RecyclerViewHolder?, item: Any?, position: Int) {
            // The offline count is formatted into R.string.offline_device. The clean button gets a
            // fresh click listener on every bind.
            if (holder != null && item != null && item is OfflineDeviceTitleModel && context != null) {
                (holder.getView(R.id.offline_title_device_count) as TextView).text = context.resources.getString(R.string.offline_device, item.offlineDeviceCount)
                (holder.getView(R.id.offline_title_clean) as TextView).setOnClickListener(object :View.OnClickListener{
                    // mFragment.get() and activity can each return null, and then no dialog opens.
                    // Otherwise the delete-all dialog is shown on the fragment's
                    // childFragmentManager with the delete title and hint strings.
                    override fun onClick(view: View?) {
                        val fragment=mFragment.get()
                        val ctx=activity
                        if (fragment != null&&ctx != null){
                            DialogFragmentUtils.deleteAllOnlineDeviceDialog(fragment.childFragmentManager,ctx.resources.getString(R.string.delete_offline_device),ctx.resources.getString(R.string.delete_offline_hint_device))
                        }
                    }
                })
            }
        }
    }

    // 离线设备
    inner class OffLineDevice : IRecyclerViewDelegate<Any> {
        override fun isForViewType(item: Any?, position: Int): Boolean {
            return item != null && item is OfflineDeviceModel
        }

        override fun getItemViewLayoutId(): Int {
            return R.layout.wealth_offline_device_layout
        }

        override fun convert(holder: RecyclerViewHolder?, item: Any?, position: Int) {
            if (holder != null && item != null && item is OfflineDeviceModel && context != null) {
                (holder.getView(R.id.offline_device_name) as TextView).text = item.offlineDeviceName
                // The item is stored under root_layout so the long-click handler can read it back
                // from the view it is given.
                holder.setTag(R.id.root_layout,item)
                holder.getView(R.id.root_layout).setOnLongClickListener(object :View.OnLongClickListener{
                    override fun onLongClick(v: View?): Boolean {
                        // The single-delete dialog opens only when the tag is an
                        // OfflineDeviceModel whose offlineDeviceWordId is non-empty, and that id
                        // is passed to the dialog. A null or empty id does nothing.
                        if (v!=null&&v.tag != null&&v.tag is OfflineDeviceModel){
                            val tag=v.tag  as OfflineDeviceModel
                            val id=tag.offlineDeviceWordId
                            if (!TextUtils.isEmpty(id)){
                                val fragment=mFragment.get()
                                val ctx=activity
                                if (fragment != null&&ctx != null){
                                    DialogFragmentUtils.deleteSingleDeviceDialog(fragment.childFragmentManager,ctx.resources.getString(R.string.delete_single_device),ctx.resources.getString(R.string.delete_single_device_hint),id)
                                }
                            }
                        }
                        // Returning false leaves the long press unconsumed, so the view's normal
                        // click handling can still follow.
                        return false
                    }
                })
            }
        }

    }


}
