/*
 * Common base for dialog fragments. It applies the MyDialog style at creation and lets outside
 * touches cancel by default. It sets up an ImmersionBar for the dialog in onCreateView and
 * releases it in onDestroy. Layout choice and view binding are left to subclasses through
 * getLayoutId and init, which runs right after inflation.
 */
package com.galsatia.hf.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.MyDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.gyf.barlibrary.ImmersionBar
import com.galsatia.hf.R

abstract class BaseDialogFragment : MyDialogFragment() {
    lateinit var mImmersionBar: ImmersionBar

    @SuppressLint("MissingSuperCall")
    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    /**
     * Nothing happens if a fragment with this tag is already registered, so repeated calls don't
     * stack duplicate dialogs. Exceptions from showing are swallowed, so a failed show leaves no
     * dialog and raises no error.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        if (manager?.findFragmentByTag(tag) == null) {
            try {
                super.show(manager, tag)
            } catch (e: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MyDialog)
    }

    override fun onStart() {
        super.onStart()
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mImmersionBar = ImmersionBar.with(this@BaseDialogFragment, dialog)
        mImmersionBar.init()
        val v = attachView(inflater, getLayoutId(), container)
        init(v)
        return v
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        super.onDestroy()
        mImmersionBar.destroy()
    }

    fun attachView(inflater: LayoutInflater, layout: Int, root: ViewGroup?): View {
        return inflater.inflate(layout, root, false)
    }

    abstract fun getLayoutId(): Int
    abstract fun init(v: View)
}
