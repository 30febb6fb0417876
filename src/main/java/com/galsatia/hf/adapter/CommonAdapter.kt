package com.galsatia.hf.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galsatia.hf.adapter.multiItemAdapter.RecyclerViewHolder

/**
 * A RecyclerView adapter whose rows all use one layout: [bindData] replaces the items, and
 * subclasses fill each row in [convert].
 */
abstract class CommonAdapter<T>(context: Context?, private val layoutId: Int) : RecyclerView.Adapter<CommonAdapter.CommonViewHolder>() {

    protected var mContext: Context? = context

    val items: MutableList<T> = ArrayList()

    /**
     * Replaces the items with a copy of [list]; the caller redraws with notifyDataSetChanged.
     */
    fun bindData(list: List<T>) {
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
    }

    abstract fun convert(holder: CommonViewHolder?, t: T?)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(mContext ?: parent.context).inflate(layoutId, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        convert(holder, items[position])
    }

    /**
     * A [RecyclerViewHolder] whose `position` is the row's position in the list.
     */
    class CommonViewHolder(itemView: View) : RecyclerViewHolder(itemView) {
        /**
         * Sets the tag of the row's root view and returns that view.
         */
        fun setTag(tag: Any?): View {
            itemView.tag = tag
            return itemView
        }

        fun setRootListener(l: View.OnClickListener?) {
            itemView.setOnClickListener(l)
        }

        fun setRootOnLongClickListener(l: View.OnLongClickListener?) {
            itemView.setOnLongClickListener(l)
        }
    }
}
