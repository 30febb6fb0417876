/*
 * Base activity that sets up an ImmersionBar status bar with dark icons on create, lets subclasses
 * recolour it, releases it on destroy, and passes keyboard show and hide requests to
 * InputManagerUtils.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import com.gyf.barlibrary.ImmersionBar
import com.galsatia.hf.utils.InputManagerUtils

open class BaseActivity : AppCompatActivity() {
    lateinit var mImmersionBar: ImmersionBar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the only place mImmersionBar is assigned, so setStatusBarColor must not be
        // called before onCreate.
        mImmersionBar = ImmersionBar.with(this)
                .statusBarDarkFont(true);
        mImmersionBar.init();
    }

    open fun setStatusBarColor(@ColorRes id: Int) {
        // init is called again so the new colour takes effect.
        mImmersionBar.statusBarColor(id)?.init()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This releases the bar created in onCreate.
        mImmersionBar.destroy()
    }

    fun showHideKeyBoard(edit: EditText, show: Boolean) {
        InputManagerUtils.showHideKeyBoard(this, edit, show)
    }
}
