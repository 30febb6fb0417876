/*
 * Shows a centred dialog in one of two modes: a loading view with a message, or an info view with
 * a failure icon and a message. Each factory creates the fragment, stores the mode, the text and
 * (for info) the image in its arguments, and shows it at once. init then reads those arguments
 * back, makes one of the two layouts visible and decides whether the dialog can be cancelled.
 * onStart applies that flag to the dialog, along with the window size and a transparent
 * background.
 */
package com.galsatia.hf.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil

class WithdrawLoadingDialogFragment : BaseDialogFragment() {

    lateinit var mLoadingLayout: View
    lateinit var mInfoLayout: View

    lateinit var mImageView: ImageView
    lateinit var mTextView: TextView

    /**
     * init reassigns both mode flags from the arguments, so the values set by the factories matter
     * only until the view is built.
     */
    private var loading = false
    private var showInfo = false
    /**
     * onStart copies this to isCancelable. It is true only in info mode, so the user cannot
     * dismiss a loading dialog; the code must close it.
     */
    private var cancelable = false

    lateinit var mLoadingText: TextView

    companion object {
        // 加载
        fun newLoadingInstance(text: String, fragmentManager: FragmentManager):
                WithdrawLoadingDialogFragment {
            val fragment = WithdrawLoadingDialogFragment()
            // The mode flag is set before show(), so init sees it when the view is built.
            fragment.enableLoading()
            val bundle = Bundle()
            bundle.putString("text", text)
            bundle.putBoolean("loading", true)
            fragment.arguments = bundle
            // show commits the add transaction before the fragment is returned, so the caller can
            // keep the returned instance to dismiss it later.
            fragment.show(fragmentManager, "WithdrawLoadingDialogFragment")
            return fragment
        }

        // 提示
        fun newInfoInstance(text: String, fragmentManager: FragmentManager):
                WithdrawLoadingDialogFragment {
            val fragment = WithdrawLoadingDialogFragment()
            fragment.enableInfo()
            fragment.cancelable = true
            val bundle = Bundle()
            bundle.putString("text", text)
            bundle.putBoolean("info", true)
            // Info mode always uses the failure icon. The resource id goes through the arguments
            // and is set on mImageView in showInfo.
            bundle.putInt("image", R.mipmap.icon_failure)
            fragment.arguments = bundle
            fragment.show(fragmentManager, "WithdrawLoadingDialogFragment")
            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        // The !! calls throw if the fragment has no dialog or its window is null.
        val window = dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val params = window.attributes
        params.gravity = Gravity.CENTER
        // The width is fixed at the pixel value DisplayUtil.dp2px gives for 270 on this activity,
        // and the height wraps the content, so only the height follows the message length.
        params.width = DisplayUtil.dp2px(activity!!, 270f)
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params
        // This applies the flag set by newInfoInstance or init: true for info dialogs, false for
        // loading ones.
        isCancelable = cancelable
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_center_withdraw_loading
    }

    private fun enableLoading() {
        loading = true
    }

    private fun enableInfo() {
        showInfo = true
    }

    override fun init(v: View) {
        mLoadingLayout = v.findViewById(R.id.loading_layout)
        mInfoLayout = v.findViewById(R.id.info_layout)
        mImageView = v.findViewById(R.id.image)
        mTextView = v.findViewById(R.id.text)
        mLoadingText = v.findViewById(R.id.loading_text)
        // The mode is in the arguments too, which a dialog re-created with its activity gets back.
        loading = arguments!!.getBoolean("loading")
        showInfo = arguments!!.getBoolean("info")
        cancelable = showInfo
        if (loading) {
            val text = arguments!!.getString("text")
            showLoading(text)
        }
        // This check comes after the loading branch, and each show method hides the other layout,
        // so the info layout would win if both flags were set.
        if (showInfo) {
            val text = arguments!!.getString("text")
            val image = arguments!!.getInt("image")
            showInfo(text, image)
        }
    }

    /**
     * Sets the visibility of both layouts, so only the loading layout shows after this call.
     */
    private fun showLoading(text: String) {
        mLoadingLayout.visibility = View.VISIBLE
        mInfoLayout.visibility = View.GONE
        mLoadingText.text = text
    }

    private fun showInfo(text: String, res: Int) {
        mLoadingLayout.visibility = View.GONE
        mInfoLayout.visibility = View.VISIBLE
        mImageView.setImageResource(res)
        mTextView.text = text
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
