/*
 * Stretches a dialog fragment to the full screen width and anchors it to the bottom of the screen
 * with the BottomDialog animation style. The height comes from each subclass through getHeight. An
 * optional Listener is stored through setOnAction.
 */
package com.galsatia.hf.dialog

import android.content.Context
import android.view.Gravity

import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil

abstract class BaseBottomDialogFragment : BaseDialogFragment() {
    var listener : Listener? = null
    override fun onStart() {
        super.onStart()
        val window = dialog.window
        val width = DisplayUtil.getWidthPixels(activity as Context)
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.BottomDialog)
        // getHeight is read here in onStart, after the window exists, so subclasses must be able
        // to answer it by then.
        window.setLayout(width, getHeight())
    }

    fun setOnAction(l : Listener){
        listener = l
    }

     abstract fun getHeight() : Int

    interface Listener{
        fun onAction()
    }
}
