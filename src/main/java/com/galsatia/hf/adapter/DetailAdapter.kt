/*
 * Binds AccountDetailActivity.Detail entries to rows with their operation, desc and date texts.
 * The desc color is chosen by status, and a divider's visibility depends on the paging flag set
 * through hasNextPage.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.activity.AccountDetailActivity

class DetailAdapter(context: Context, layoutId: Int) : CommonAdapter<AccountDetailActivity.Detail>(context, layoutId) {

    /**
     * True while more pages may follow; it is changed only through hasNextPage.
     */
    var hasNaxtPage: Boolean = false

    fun hasNextPage(h: Boolean) {

        this.hasNaxtPage = h

    }

    override fun convert(holder: CommonAdapter.CommonViewHolder?, t: AccountDetailActivity.Detail?) {
        if (holder != null && t != null) {
            (holder.getView(R.id.title) as TextView).text = t.operation
            (holder.getView(R.id.btc) as TextView).text = t.desc
            (holder.getView(R.id.time) as TextView).text = t.date
            // Only the exact status "to_raise" gets the first color; every other status, including
            // an empty one, gets the second.
            if (t.status == "to_raise") {
                (holder.getView(R.id.btc) as TextView).setTextColor(mContext!!.resources.getColor(R.color.color_3db7f2e))
            } else {
                (holder.getView(R.id.btc) as TextView).setTextColor(mContext!!.resources.getColor(R.color.color_51ae1e))
            }
            // While more pages may follow, every row shows its divider. Otherwise only the last
            // row hides it: with 5 items, position 4 hides it and positions 0 to 3 show it.
            if (hasNaxtPage) {
                holder.getView(R.id.line).visibility = View.VISIBLE
            } else if (holder.position == itemCount - 1) {
                holder.getView(R.id.line).visibility = View.GONE
            } else {
                holder.getView(R.id.line).visibility = View.VISIBLE
            }
        }
    }
}
