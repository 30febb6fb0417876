/*
 * Provides a bottom dialog with a close button, a title and a RecyclerView, all taken from one
 * fixed layout. init binds the views, so mTitle and mRecycler are lateinit and throw if touched
 * before init runs. Selections are reported through the nullable callback field.
 */
package com.galsatia.hf.dialog

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R

abstract class BaseRecyclerBottomDialogFragment : BaseBottomDialogFragment(), View.OnClickListener {
    interface SelectionCallback {
        fun onSelected(item: Any?)
    }

    var callback: SelectionCallback? = null
    lateinit var mTitle: TextView
    lateinit var mRecycler: RecyclerView

    override fun onClick(v: View?) {
        v?.let {
            when(v.id) {
                R.id.dialog_close -> { dismissAllowingStateLoss() }
            }
        }
    }

    /**
     * Final so every subclass inflates the layout whose views init looks up.
     */
    final override fun getLayoutId(): Int = R.layout.dialog_bottom_recycler_layout

    override fun init(parentView: View) {
        parentView.findViewById<View>(R.id.dialog_close).setOnClickListener(this)
        mTitle = parentView.findViewById<TextView>(R.id.dialog_title)
        mRecycler = parentView.findViewById<RecyclerView>(R.id.recycler)
    }

    /**
     * The layout manager is set before the adapter, and each call adds a further divider, so
     * repeated calls stack decorations.
     */
    private fun setupRecycler(divider: DividerItemDecoration,
                              lm: RecyclerView.LayoutManager, adapter: RecyclerView.Adapter<*>) {
        mRecycler.layoutManager = lm
        mRecycler.addItemDecoration(divider)
        mRecycler.adapter = adapter
    }

    private fun setTitleText(title: String) {
        this.mTitle.text = title
    }

    private fun setSelectionCallback(listener: SelectionCallback) {
        callback = listener
    }
}
