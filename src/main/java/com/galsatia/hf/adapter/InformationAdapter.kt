/*
 * Each row view is built in code: a horizontal root holding a weighted text column (title above an
 * info line) and a fixed 110 by 75 dp picture. clear and addItems change the list and send the
 * matching notify calls, so appended pages are inserted rather than redrawing every row.
 * onBindViewHolder fills a row from an InformationModel and sets a click listener that looks the
 * item up when the click happens.
 */
package com.galsatia.hf.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galsatia.hf.model.InformationModel
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.LinkHandler

/**
 * News rows: title, a line with source, author and time, and the picture on the right when the
 * item has one. A read item shows its title in grey. A click marks the item read and opens its
 * router link.
 */
class InformationAdapter(private val context: Context) : RecyclerView.Adapter<InformationAdapter.InformationHolder>() {

    private val items = ArrayList<InformationModel>()

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(list: List<InformationModel>?) {
        // A null or empty page returns before any notify call, so nothing is redrawn.
        if (list == null || list.isEmpty()) {
            return
        }
        // The insert starts at the old size. With 10 items and a page of 5, positions 10 to 14 are
        // announced.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InformationHolder {
        val dp = { v: Float -> DisplayUtil.dp2px(context, v) }
        val root = LinearLayout(context)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.setPadding(dp(15f), dp(12f), dp(15f), dp(12f))
        root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val outValue = TypedValue()
        // The theme's selectable background gives the row press feedback. If the attribute does
        // not resolve, the row is left without a background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            root.setBackgroundResource(outValue.resourceId)
        }

        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        // Width 0 with weight 1 lets the text column take whatever width the picture, its margin
        // and the paddings leave.
        root.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val title = TextView(context)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.maxLines = 2
        title.ellipsize = TextUtils.TruncateAt.END
        texts.addView(title)

        val info = TextView(context)
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        info.setTextColor(Color.parseColor("#999999"))
        info.setSingleLine()
        info.ellipsize = TextUtils.TruncateAt.END
        val infoParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        infoParams.topMargin = dp(8f)
        texts.addView(info, infoParams)

        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val imageParams = LinearLayout.LayoutParams(dp(110f), dp(75f))
        imageParams.leftMargin = dp(12f)
        root.addView(image, imageParams)

        return InformationHolder(root, title, info, image)
    }

    override fun onBindViewHolder(holder: InformationHolder, position: Int) {
        val model = items[position]
        model.tmpPosition = position
        holder.title.text = model.title
        holder.title.setTextColor(if (model.read) Color.parseColor("#999999") else Color.parseColor("#333333"))
        // Null or empty parts are dropped before joining with two spaces. Source "A", no author
        // and time "B" show as "A  B", with no doubled gap.
        holder.info.text = listOf(model.source, model.author, model.time).filter { !TextUtils.isEmpty(it) }.joinToString("  ")
        // GONE removes the picture from layout, so the text column spans the row. A recycled row
        // is set visible again for items that have a picture.
        if (TextUtils.isEmpty(model.img)) {
            holder.image.visibility = View.GONE
        } else {
            holder.image.visibility = View.VISIBLE
            Glide.with(context).load(model.img).into(holder.image)
        }
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind, because later
            // inserts can move the row. NO_POSITION means the row no longer maps to an item.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val item = items[pos]
            // Only an unread item is marked and redrawn, which turns its title grey.
            if (!item.read) {
                item.read()
                notifyItemChanged(pos)
            }
            // Without a router link, the click only marks the item read.
            if (!TextUtils.isEmpty(item.router)) {
                LinkHandler.handleLink(item.router, context)
            }
        }
    }

    class InformationHolder(itemView: View, val title: TextView, val info: TextView, val image: ImageView) : RecyclerView.ViewHolder(itemView)
}
