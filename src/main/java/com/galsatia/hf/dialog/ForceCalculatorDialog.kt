/*
 * Shows a bottom-sheet list of CoinItem options for one type and reports the user's pick. init
 * reads its settings from the fragment arguments: the preselected name, the height in dp, the type
 * and a title string resource. It then asks the host ForceCalculatorActivity for that type's items
 * and dismisses itself when the arguments or the items are missing. OptionAdapter highlights the
 * row whose name equals selectedText. A tap stores the new name, redraws the list, passes the item
 * to the dialog's callback if one is set, and closes the dialog.
 */
package com.galsatia.hf.dialog

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.activity.ForceCalculatorActivity
import com.galsatia.hf.adapter.CommonAdapter
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.model.CoinItem

class ForceCalculatorDialog : BaseRecyclerBottomDialogFragment() {

    /**
     * Pixel height returned by getHeight. It starts at 0, is set to 373dp early in init, and is
     * then replaced by the argument height when arguments exist.
     */
    private var height = 0

    override fun getHeight(): Int {
        return height
    }

    override fun init(parentView: View) {
        super.init(parentView)

        height = DisplayUtil.dp2px(activity, 373f)

        if (arguments != null) {
            val selectedText = arguments!!.getString(SELECT, "")
            // Bundle.getFloat returns 0f when the height key is absent, so the height becomes 0
            // rather than staying 373dp.
            height = DisplayUtil.dp2px(activity, arguments!!.getFloat(keyHeight))
            val type = arguments!!.getInt(keyType)
            val mTitlte = arguments!!.getInt(keyTitle)

            val adapter = OptionAdapter(this.activity)
            // The host activity must be a ForceCalculatorActivity, because this cast throws for
            // any other activity.
            val forceCalculatorActivity = activity as ForceCalculatorActivity
            val items = forceCalculatorActivity.getItemsForType(type)
            if (items == null || items.size == 0) {
                dismissAllowingStateLoss()
                return
            }
            // An empty or missing selection falls back to the first item. With items named A and B
            // and select set to "", A starts highlighted.
            val s = if (TextUtils.isEmpty(selectedText)) items[0].name else selectedText
            adapter.selectedText = s
            adapter.bindData(items)

            val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
            divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.recycler_item_divider_for_f7f7f7))
            val layoutManager = LinearLayoutManager(activity)
            mRecycler.layoutManager = layoutManager
            mRecycler.addItemDecoration(divider)
            mRecycler.adapter = adapter

            mTitle.text = activity.resources.getString(mTitlte)

        } else {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class OptionAdapter(context: Context) : CommonAdapter<Any>(context, R.layout.force_calculator_item_layout) {
        var selectedText: String = ""

        private fun setSelected(text: String) {
            selectedText = text
        }

        /**
         * Selection is matched by name, so every row whose name equals selectedText is
         * highlighted. The row's position is saved as the view tag and read back in the click
         * listener.
         */
        override fun convert(holder: CommonAdapter.CommonViewHolder?, data: Any?) {
            val item = data as CoinItem?
            if (this@ForceCalculatorDialog.context != null && holder != null && item != null) {
                val title = holder.getView(R.id.item_text) as TextView
                val selView = holder.getView(R.id.item_choice)
                title.text = item.name
                if (item.name == selectedText) {
                    title.setTextColor(this@ForceCalculatorDialog.context!!.resources.getColor(R.color.color_ff6c34))
                    selView.visibility = View.VISIBLE
                } else {
                    title.setTextColor(this@ForceCalculatorDialog.context!!.resources.getColor(R.color.device_ability_999999_color))
                    selView.visibility = View.INVISIBLE
                }
                holder.setTag(holder.position).setOnClickListener(View.OnClickListener { v ->
                    if (v != null) {
                        val tag = v.tag
                        if (tag != null && tag is Int) {
                            val position = tag
                            // This bound check skips a stored position that is no longer inside
                            // the item list.
                            if (items.size > position) {
                                val itemRef = items[position] as CoinItem
                                selectedText = itemRef.name
                                // The list is redrawn before the callback runs and the dialog
                                // closes, so the new highlight is applied first.
                                notifyDataSetChanged()
                                if (callback != null) {
                                    callback!!.onSelected(itemRef)
                                }
                                dismissAllowingStateLoss()
                            }
                        }
                    }
                })
            }
        }

        /**
         * Applies the same name-based highlight and click handling as convert to an item that is
         * already typed as CoinItem.
         */
        private fun bindItem(holder: CommonAdapter.CommonViewHolder?, item: CoinItem?) {
            if (this@ForceCalculatorDialog.context != null && holder != null && item != null) {
                val title = holder.getView(R.id.item_text) as TextView
                val selView = holder.getView(R.id.item_choice)
                title.text = item.name
                if (item.name == selectedText) {
                    title.setTextColor(this@ForceCalculatorDialog.context!!.resources.getColor(R.color.color_ff6c34))
                    selView.visibility = View.VISIBLE
                } else {
                    title.setTextColor(this@ForceCalculatorDialog.context!!.resources.getColor(R.color.device_ability_999999_color))
                    selView.visibility = View.INVISIBLE
                }
                holder.setTag(holder.position).setOnClickListener(View.OnClickListener { v ->
                    if (v != null) {
                        val tag = v.tag
                        if (tag != null && tag is Int) {
                            val position = tag
                            if (items.size > position) {
                                val itemRef = items[position] as CoinItem
                                selectedText = itemRef.name
                                notifyDataSetChanged()
                                if (callback != null) {
                                    callback!!.onSelected(itemRef)
                                }
                                dismissAllowingStateLoss()
                            }
                        }
                    }
                })
            }
        }
    }

    companion object {

        private val TYPE_NONE = 0

        // 计算类型
        private var TYPE_FIRST = 1
        var TYPE_SECOND = 2
        var TYPE_THIRD = 3

        /**
         * Argument keys read in init.
         */
        var SELECT = "select"
        /**
         * The height is a float in dp and is converted to pixels in init.
         */
        var keyHeight = "height"
        /**
         * Int passed to ForceCalculatorActivity.getItemsForType to choose the list.
         */
        var keyType = "type"
        /**
         * String resource id that init resolves into the dialog title.
         */
        var keyTitle = "title"
    }
}
