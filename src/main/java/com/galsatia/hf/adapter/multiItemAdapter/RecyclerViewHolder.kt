package com.galsatia.hf.adapter.multiItemAdapter

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View

/**
 * Row holder of a [MultiItemTypeAdapter] (and, as CommonAdapter.CommonViewHolder, of a
 * CommonAdapter); child views are looked up once and kept by id.
 */
open class RecyclerViewHolder(val convertView: View) : RecyclerView.ViewHolder(convertView) {
    private val mViews = SparseArray<View>()

    /**
     * The view with this id inside the row (the row itself when it carries the id).
     */
    fun getView(viewId: Int): View {
        var view = mViews.get(viewId)
        if (view == null) {
            view = convertView.findViewById(viewId)
                    ?: throw IllegalArgumentException("No view with id $viewId in this row")
            mViews.put(viewId, view)
        }
        return view
    }

    fun setTag(viewId: Int, tag: Any?) {
        getView(viewId).tag = tag
    }
}
