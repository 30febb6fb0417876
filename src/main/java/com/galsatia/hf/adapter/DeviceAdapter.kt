/*
 * Binds Device rows only by giving each row root a click listener that shows a short toast. No
 * field of the device is read.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.view.View
import android.widget.Toast
import com.galsatia.hf.model.Device

class DeviceAdapter(context: Context, layoutId: Int) : CommonAdapter<Device>(context, layoutId) {
    
    override fun convert(holder: CommonAdapter.CommonViewHolder?, t: Device?) {
        if (holder != null) {
            holder.setRootListener(View.OnClickListener {
                Toast.makeText(mContext, "123", Toast.LENGTH_SHORT).show()
            })
        }
    }
}
