package com.galsatia.hf.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells [listener] when the soft keyboard shows or hides, judged from the part of [rootView]'s
 * window that stays visible: a keyboard covers more than a quarter of the screen height.
 * It watches until the root view leaves its window.
 */
class KeyboardWatcher(private val rootView: View, private val listener: OnKeyboardChangeListener)
    : ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {

    private val visibleFrame = Rect()
    private var keyboardVisible = false

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        rootView.addOnAttachStateChangeListener(this)
    }

    override fun onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val screenHeight = rootView.rootView.height
        if (screenHeight == 0) {
            return
        }
        val covered = screenHeight - visibleFrame.bottom
        val visible = covered > screenHeight / 4
        if (visible != keyboardVisible) {
            keyboardVisible = visible
            listener.onKeyboardVisibilityChanged(visible)
        }
    }

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnGlobalLayoutListener(this)
        v.removeOnAttachStateChangeListener(this)
    }

    interface OnKeyboardChangeListener {
        fun onKeyboardVisibilityChanged(visible: Boolean)
    }
}
