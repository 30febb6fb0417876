package com.galsatia.hf.adapter.multiItemAdapter

/**
 * Draws one kind of item of a [MultiItemTypeAdapter]: it says which items it takes, which layout
 * their rows use, and binds an item to its row.
 */
interface IRecyclerViewDelegate<T> {
    fun isForViewType(item: T?, position: Int): Boolean

    fun getItemViewLayoutId(): Int

    fun convert(holder: RecyclerViewHolder?, item: T?, position: Int)
}
