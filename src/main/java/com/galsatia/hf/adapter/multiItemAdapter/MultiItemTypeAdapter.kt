/*
 * Delegates are registered under view-type ids before items are shown. getItemViewType asks them
 * in SparseArray order, which is ascending by id rather than by registration, so the lowest id
 * that takes an item wins. onCreateViewHolder inflates that delegate's layout, and
 * onBindViewHolder hands the row back to the same delegate. clearData and addDataAll change the
 * items without notifying the RecyclerView.
 */
package com.galsatia.hf.adapter.multiItemAdapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galsatia.hf.fragment.BaseFragment
import java.lang.ref.WeakReference

/**
 * A RecyclerView adapter whose rows are drawn by item-view delegates: each item goes to the first
 * registered delegate whose [IRecyclerViewDelegate.isForViewType] takes it, and the view type of
 * the row is the id that delegate was registered under.
 */
open class MultiItemTypeAdapter<T>(fragment: BaseFragment?) : RecyclerView.Adapter<RecyclerViewHolder>() {
    protected val mFragment: WeakReference<BaseFragment?> = WeakReference(fragment)
    /**
     * The activity and context are read once, at construction; a null fragment leaves both null.
     */
    val activity: Activity? = fragment?.activity
    val context: Context? = activity

    protected val mDatas: MutableList<T> = ArrayList()
    private val mDelegates = SparseArray<IRecyclerViewDelegate<T>>()

    fun addItemViewDelegate(viewType: Int, delegate: IRecyclerViewDelegate<T>) {
        // Registering a second delegate under the same id throws instead of replacing the first.
        if (mDelegates.get(viewType) != null) {
            throw IllegalArgumentException("A delegate is already registered for view type $viewType")
        }
        mDelegates.put(viewType, delegate)
    }

    fun clearData() {
        mDatas.clear()
    }

    fun addDataAll(list: List<T>) {
        mDatas.addAll(list)
    }

    fun getDatas(): List<T> = mDatas

    override fun getItemCount(): Int = mDatas.size

    override fun getItemViewType(position: Int): Int {
        val item = mDatas[position]
        for (i in 0 until mDelegates.size()) {
            if (mDelegates.valueAt(i).isForViewType(item, position)) {
                return mDelegates.keyAt(i)
            }
        }
        // Some delegate must take every item; otherwise laying out that row throws.
        throw IllegalArgumentException("No delegate takes the item at position $position")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val delegate = mDelegates.get(viewType)
                ?: throw IllegalArgumentException("No delegate for view type $viewType")
        val view = LayoutInflater.from(parent.context).inflate(delegate.getItemViewLayoutId(), parent, false)
        return RecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // The view type stored on the holder picks the delegate, so the delegate that chose the
        // layout also binds the item.
        mDelegates.get(holder.itemViewType)?.convert(holder, mDatas[position], position)
    }
}
