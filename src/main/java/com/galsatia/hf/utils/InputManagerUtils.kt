/*
 * Shows or hides the soft keyboard for one EditText through the system input method service.
 */
package com.galsatia.hf.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * 输入法管理工具类
 */
object InputManagerUtils {

    /**
     * 显示或者隐藏输入法
     *
     * @param ctx
     * @param edit 正在编辑的EditText
     * @param show true 显示 false 隐藏
     */
    fun showHideKeyBoard(ctx: Context, edit: EditText, show: Boolean) {
        // A null window token means the view is not attached to a window, and then the call does
        // nothing.
        if (edit.windowToken != null) {
            val inputManager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (show) {
                inputManager.showSoftInput(edit, 0)
            } else {
                inputManager.hideSoftInputFromWindow(edit.windowToken, 0)
            }
        }
    }
}
