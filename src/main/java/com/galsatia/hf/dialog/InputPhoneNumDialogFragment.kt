/*
 * Shows a centered verification dialog that collects a short number through one EditText while
 * displaying each typed character in four separate cells. The content is added to the base frame's
 * content area, with the title read from the arguments that show sets. The two-button layout is
 * selected and the confirm button is relabeled. A TextWatcher copies characters into the cells on
 * every change and blanks the cells past the text's length, and tapping a cell reopens the soft
 * keyboard for the EditText.
 */
package com.galsatia.hf.dialog

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.InputManagerUtils

class InputPhoneNumDialogFragment : BaseCenterDialogFragment() {
    lateinit var mEditNum: EditText
    private var mTextViews: Array<TextView>? = null
    companion object {
        /**
         * The title travels in the fragment arguments, so it is restored if the fragment is
         * re-created. The fixed tag makes the base show ignore a second call while one dialog is
         * still registered.
         */
        public fun show(manager: FragmentManager, title: String): InputPhoneNumDialogFragment {
            val dialog = InputPhoneNumDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            dialog.arguments = bundle
            dialog.show(manager, "InputPhoneNumDialogFragment")
            return dialog
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v != null) {
            when (v.id) {
                // Tapping any digit cell brings the keyboard back for the EditText that actually
                // holds the input.
                R.id.num1, R.id.num2, R.id.num3, R.id.num4 -> {
                    InputManagerUtils.showHideKeyBoard(activity!!, mEditNum, true)
                }
            }
        }
    }

    override fun addContentView(content: LinearLayout) {
        val context: Context = activity ?: throw NullPointerException()
        val view = LayoutInflater.from(context).inflate(R.layout.input_phone_num_dialog, null)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(activity,
            111F))
        view.layoutParams = lp
        content.addView(view)
        val title = arguments.getString("title")
        val titleView = view.findViewById<TextView>(R.id.dialog_title)
        titleView.text = title
        val mNum1 = view.findViewById<TextView>(R.id.num1)
        val mNum2 = view.findViewById<TextView>(R.id.num2)
        val mNum3 = view.findViewById<TextView>(R.id.num3)
        val mNum4 = view.findViewById<TextView>(R.id.num4)
        mTextViews = arrayOf(mNum1, mNum2, mNum3, mNum4)
        mEditNum = view.findViewById(R.id.edit_num)
        mEditNum.addTextChangedListener(mTextWatcher)
        mNum1.requestFocusFromTouch()
        // The keyboard is opened through a runnable posted 300 ms later on the first cell, not
        // directly in this call.
        mNum1?.postDelayed({
            InputManagerUtils.showHideKeyBoard(activity!!, mEditNum, true)
        }, 300)
        showTwoButton()
        setRightButtonText(activity!!.resources.getString(R.string.verify))
        setRightButtonTextColor(activity!!.resources.getColor(R.color.color_3398ff))
    }

    /**
     * The listener is notified first, then the keyboard is hidden. The dialog itself stays open
     * unless the listener dismisses it.
     */
    override fun yesAction() {
        super.yesAction()
        InputManagerUtils.showHideKeyBoard(activity!!, mEditNum, false)
    }

    // Mirrors the hidden input's digits into the four display cells and clears the rest
    private val mTextWatcher = object : TextWatcher {
        // For "12" with four cells, cells 0 and 1 get "1" and "2". Indices 2 through 4 are then
        // collected, 4 is dropped by the size check, and cells 2 and 3 are cleared. Characters
        // past the fourth are never shown.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (mTextViews != null && s != null) {
                val digits = s.toString()
                val len = digits.length
                for (i in 0 until len) {
                    val c = digits[i].toString()
                    if (mTextViews!!.size > i) {
                        mTextViews!![i].text = c
                    }
                }
                val integers = ArrayList<Int>()
                for (index in len..(mTextViews!!.size)) {
                    if (mTextViews != null && mTextViews!!.size > index) {
                        integers.add(index)
                    }
                }
                for (index in integers) {
                    mTextViews!![index].text = ""
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Returns the whole EditText content, which can be longer than the four cells display.
     */
    fun getNum(): String {
        return mEditNum.text.toString()
    }
}
