/*
 * Every row is built in code rather than from a layout. getItemViewType picks a one-cell header
 * row or a three-cell row. onCreateViewHolder creates the matching LinearLayout and keeps its
 * TextViews in the holder's cells list, and onBindViewHolder fills those cells by index. setData
 * replaces the whole list and redraws every row.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galsatia.hf.model.AlgorithmItem
import com.galsatia.hf.model.HeaderItem
import com.galsatia.hf.utils.DisplayUtil

/**
 * The calculator's detail list: a [HeaderItem] shows as a section title, an [AlgorithmItem] as a
 * row of algorithm, force and profit. Other items get an empty row.
 */
class InfoAdapter(private val context: Context) : RecyclerView.Adapter<InfoAdapter.InfoHolder>() {

    /**
     * Headers and algorithm items are mixed in one list, and each item's class decides its row
     * type.
     */
    private val datas = ArrayList<Any>()

    fun setData(list: List<Any>) {
        datas.clear()
        datas.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = datas.size

    /**
     * Anything that is not a HeaderItem, including items of unknown classes, gets the three-cell
     * algorithm type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (datas[position] is HeaderItem) TYPE_HEADER else TYPE_ALGORITHM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoHolder {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val horizontal = DisplayUtil.dp2px(context, 15f)
        val cells = ArrayList<TextView>()
        // Header rows get exactly one cell and the others three. onBindViewHolder relies on this:
        // it writes only cells[0] for a header and cells[0] to cells[2] for an algorithm row.
        if (viewType == TYPE_HEADER) {
            row.setPadding(horizontal, DisplayUtil.dp2px(context, 14f), horizontal, DisplayUtil.dp2px(context, 8f))
            val title = TextView(context)
            title.textSize = 15f
            title.setTextColor(Color.parseColor("#333333"))
            title.setTypeface(title.typeface, Typeface.BOLD)
            row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            cells.add(title)
        } else {
            row.setPadding(horizontal, DisplayUtil.dp2px(context, 10f), horizontal, DisplayUtil.dp2px(context, 10f))
            // Each cell has width 0 and weight 1, so the three columns split the row width
            // equally. Their gravity aligns the first to the start, centres the second and puts
            // the third at the end.
            for (i in 0 until 3) {
                val cell = TextView(context)
                cell.textSize = 13f
                cell.setTextColor(Color.parseColor("#666666"))
                cell.gravity = when (i) {
                    0 -> Gravity.START
                    1 -> Gravity.CENTER_HORIZONTAL
                    else -> Gravity.END
                }
                row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                cells.add(cell)
            }
        }
        return InfoHolder(row, cells)
    }

    override fun onBindViewHolder(holder: InfoHolder, position: Int) {
        val item = datas[position]
        if (item is HeaderItem) {
            holder.cells[0].text = item.title
        } else if (item is AlgorithmItem) {
            holder.cells[0].text = item.algorithm
            holder.cells[1].text = item.force
            holder.cells[2].text = item.profit
        } else {
            for (cell in holder.cells) {
                cell.text = ""
            }
        }
    }

    class InfoHolder(itemView: View, val cells: List<TextView>) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ALGORITHM = 1
    }
}
