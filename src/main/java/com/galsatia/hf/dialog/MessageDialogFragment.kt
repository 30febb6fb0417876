/*
 * Builds a centered message dialog whose title, message, button labels and one-or-two-button mode
 * are passed through the arguments Bundle. The companion's showDialog overloads write that Bundle
 * under the DIALOG_* keys and show the fragment. addContentView reads the same keys back, sizes
 * the inflated layout from the message's line count, and configures the buttons through base-class
 * methods.
 */
package com.galsatia.hf.dialog

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil

class MessageDialogFragment : BaseCenterDialogFragment() {

    /**
     * When arguments is null nothing is added, so a fragment created without the companion helpers
     * shows an empty content area.
     */
    override fun addContentView(content: LinearLayout) {
        val mContext = activity!!
        val view = LayoutInflater.from(mContext).inflate(R.layout.center_dialog, null)
        if (arguments != null) {
            val title = arguments!!.getString(DIALOG_TITLE)
            val msg = arguments!!.getString(DIALOG_MSG)
            val type = arguments!!.getBoolean(DIALOG_TYPE)
            val left = arguments!!.getString(DIALOG_LEFT)
            val right = arguments!!.getString(DIALOG_RIGHT)
            val know = arguments!!.getString(DIALOG_KNOW)
            var defaultHeight = 111f;
            // Grow the dialog by 13dp per message line
            if (!TextUtils.isEmpty(msg)) {
                val strings = msg!!.split("\n")
                val i = strings.size
                // One line gives 111 + 13 = 124dp and two lines give 111 + 26 = 137dp. Three lines
                // also give 137dp because (3 - 1) * 13 = 26, and four lines give 150dp.
                if (i > 2) {
                    defaultHeight += (i - 1) * 13
                } else {
                    defaultHeight += i * 13
                }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(mContext, defaultHeight))
            view.layoutParams = lp
            content.addView(view)
            // Empty labels are skipped, so the helpers pass "" for buttons they do not use and
            // those buttons' text is left untouched.
            if (!TextUtils.isEmpty(right)) {
                setRightButtonText(right!!)
            }
            if (!TextUtils.isEmpty(left)) {
                setLeftButtonText(left!!)
            }
            if (!TextUtils.isEmpty(know)) {
                setKnowButtonText(know!!)
            }
            val tvTitle = view.findViewById<TextView>(R.id.dialog_title)
            val tvMsg = view.findViewById<TextView>(R.id.dialog_msg)
            tvTitle.text = title
            tvMsg.text = msg
            // true comes from showIKnowDialog and calls showOneButton; false comes from the
            // five-argument showDialog and calls showTwoButton.
            if (type) {
                showOneButton()
            } else {
                showTwoButton()
            }
        }
    }


    companion object {
        val DIALOG_TITLE = "DIALOG_TITLE"
        val DIALOG_MSG = "DIALOG_MSG"
        val DIALOG_TYPE = "DIALOG_TYPE"
        val DIALOG_LEFT = "DIALOG_LEFT"
        val DIALOG_RIGHT = "DIALOG_RIGHT"
        val DIALOG_KNOW = "DIALOG_KNOW"

        fun showIKnowDialog(manager: FragmentManager, title: String, msg: String, know: String): MessageDialogFragment {
            return showDialog(manager, title, msg, "", "", know, true)
        }

        fun showDialog(manager: FragmentManager, title: String, msg: String, left: String, right: String): MessageDialogFragment {
            return showDialog(manager, title, msg, left, right, "", false)
        }

        fun showDialog(manager: FragmentManager, title: String, msg: String, left: String, right: String, know: String, iKnowDialog: Boolean): MessageDialogFragment {
            val dialog = MessageDialogFragment()
            val bundle = Bundle()
            bundle.putString(DIALOG_TITLE, title)
            bundle.putString(DIALOG_MSG, msg)
            bundle.putBoolean(DIALOG_TYPE, iKnowDialog)
            bundle.putString(DIALOG_KNOW, know)
            bundle.putString(DIALOG_LEFT, left)
            bundle.putString(DIALOG_RIGHT, right)
            dialog.arguments = bundle
            Log.d("devtag", "Companion:showDialog:\n" + dialog.hashCode().toString())
            // The tag is the instance's hash code as a string, the same value logged above, so
            // each shown dialog gets its own tag unless two hash codes coincide.
            dialog.show(manager, dialog.hashCode().toString())
            return dialog
        }
    }
}
