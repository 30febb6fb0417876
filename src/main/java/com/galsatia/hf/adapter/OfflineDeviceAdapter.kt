/*
 * Shows each offline device as a row whose name is inserted into a formatted string, and a long
 * press offers to delete that device. convert stores the item through holder.setTag. The
 * long-click listener reads the item back from the pressed view's tag and passes its
 * offlineDeviceWordId to DialogFragmentUtils.deleteSingleDeviceDialog with a title and hint taken
 * from resources.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.model.OfflineDeviceModel
import com.galsatia.hf.utils.DialogFragmentUtils

class OfflineDeviceAdapter(context: Context, layoutId: Int) : CommonAdapter<OfflineDeviceModel>(context, layoutId) {

    override fun convert(holder: CommonAdapter.CommonViewHolder?, t: OfflineDeviceModel?) {
        val context = mContext
        if (holder != null && context != null && t != null) {
            (holder.getView(R.id.offline_device_name) as TextView).text = context.resources.getString(R.string.offline_device, t.offlineDeviceName)
            holder.setTag(t)
            holder.setRootOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // Nothing happens when the tag is missing or is not an OfflineDeviceModel, or
                    // when the id is empty.
                    if (v != null && v.tag != null) {
                        if (v.tag is OfflineDeviceModel) {
                            val deviceId = (v.tag as OfflineDeviceModel).offlineDeviceWordId
                            if (!TextUtils.isEmpty(deviceId)) {
                                val ctx = mContext
                                // The dialog needs a FragmentActivity's fragment manager; with any
                                // other context type the press does nothing.
                                if (ctx != null && ctx is FragmentActivity) {
                                    val supportFragmentManager = ctx.supportFragmentManager
                                    val title = ctx.resources.getString(R.string.delete_single_device)
                                    val content = ctx.resources.getString(R.string.delete_single_device_hint)
                                    DialogFragmentUtils.deleteSingleDeviceDialog(supportFragmentManager, title, content, deviceId)
                                }
                            }
                        }
                    }

                    // Returning false leaves the long press unconsumed, so other touch handling on
                    // the view can still run.
                    return false
                }
            })
        }
    }

}
