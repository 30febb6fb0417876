/*
 * Binds each ApprenticeRedPacketModel to a CommonAdapter row. It fills the title, time, phone,
 * type and btc texts and colors the type text by whether the item is active.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.model.ApprenticeRedPacketModel

class ApprenticeRedPacketAdapter(ctx: Context, layout: Int) : CommonAdapter<ApprenticeRedPacketModel>(ctx, layout) {
    
    override fun convert(holder: CommonAdapter.CommonViewHolder?, t: ApprenticeRedPacketModel?) {
        val context = mContext
        // A row with a null context, holder or item is left untouched.
        if (context != null && holder != null && t != null) {
            (holder.getView(R.id.title) as TextView).text = t.title
            (holder.getView(R.id.time) as TextView).text = t.time
            (holder.getView(R.id.phone) as TextView).text = t.phone
            (holder.getView(R.id.type) as TextView).text = t.typeStr
            (holder.getView(R.id.btc) as TextView).text = t.btc
            // The color is set in both branches so a reused row does not keep the previous item's
            // color.
            if (t.isActive) {
                (holder.getView(R.id.type) as TextView).setTextColor(context.resources.getColor(R.color.color_51ae1e))
            } else {
                (holder.getView(R.id.type) as TextView).setTextColor(context.resources.getColor(R.color.device_ability_999999_color))
            }
        }
    }
}
