/*
 * Centers a wrap-content dialog on a transparent background and supplies a shared frame with
 * either a single acknowledge button or a cancel and confirm pair. init binds the button views and
 * routes their clicks through onClick to knowAction, cancelAction and yesAction. It then hands the
 * content area to the subclass through addContentView. Subclasses fill that area and pick a button
 * layout, while callers receive cancel and confirm through the Listener given to
 * setActionListener.
 */
package com.galsatia.hf.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.galsatia.hf.R

abstract class BaseCenterDialogFragment : BaseDialogFragment(), View.OnClickListener {
    lateinit var mOneButtonLayout: View
    lateinit var mTwoButtonLayout: View
    lateinit var mKnowView: TextView
    lateinit var mCancelView: TextView
    lateinit var mYesView: TextView
    var mListener: Listener? = null

    /**
     * Ids other than the three button ids fall through untouched, so subclasses can call super and
     * then handle their own views.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.know_button -> {
                    knowAction()
                }
                R.id.cancel_button -> {
                    cancelAction()
                }
                R.id.yes_button -> yesAction()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.center_dialog_base_fragment_layout
    }

    override fun onStart() {
        super.onStart()
        val win = dialog.window
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        val params = win.attributes
        params.gravity = Gravity.CENTER
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        win.attributes = params
        // This runs after the base onStart, so it overrides the base's cancel-on-outside-touch
        // setting: neither the back key nor an outside touch cancels this dialog, and it closes
        // only through its buttons.
        setCancelable(false)
    }

    override fun init(v: View) {
        mOneButtonLayout = v.findViewById(R.id.one_button)
        mTwoButtonLayout = v.findViewById(R.id.two_button)
        mKnowView = v.findViewById(R.id.know_button)
        mCancelView = v.findViewById(R.id.cancel_button)
        mYesView = v.findViewById(R.id.yes_button)
        mKnowView.setOnClickListener(this@BaseCenterDialogFragment)
        mCancelView.setOnClickListener(this@BaseCenterDialogFragment)
        mYesView.setOnClickListener(this@BaseCenterDialogFragment)
        val contentLayout = v.findViewById<LinearLayout>(R.id.content_layout)
        // This is called last, so every lateinit button view is already bound when the subclass
        // runs and may call showTwoButton or the text setters.
        addContentView(contentLayout)
    }

    abstract fun addContentView(content : LinearLayout)

    /**
     * This and the setters below touch lateinit views, so calling them before init throws.
     */
    public fun showOneButton(): Unit {
        mOneButtonLayout.visibility = View.VISIBLE
        mTwoButtonLayout.visibility = View.GONE
    }

    public fun showTwoButton(): Unit {
        mOneButtonLayout.visibility = View.GONE
        mTwoButtonLayout.visibility = View.VISIBLE
    }

    fun setLeftButtonText(leftStr: String): Unit {
        mCancelView.text = leftStr
    }

    fun setRightButtonText(rightStr: String): Unit {
        mYesView.text = rightStr
    }

    fun setRightButtonTextColor(color: Int){
        mYesView.setTextColor(color)
    }

    fun setKnowButtonText(know: String): Unit {
        mKnowView.text = know
    }
    /**
     * The acknowledge button only dismisses the dialog and notifies no listener.
     */
    open fun knowAction() {
        dismissAllowingStateLoss()
    }

    open fun cancelAction() {
        dismissAllowingStateLoss()
        mListener?.cancelAction()
    }

    /**
     * Confirm does not dismiss the dialog, so the listener or an override must close it when that
     * is wanted.
     */
    open fun yesAction() {
        mListener?.yesAction()
    }

    fun setActionListener(l: Listener): Unit {
        mListener = l
    }

    public interface Listener {
        fun cancelAction()

        fun yesAction()
    }
}
