/*
 * Shows a centered fingerprint prompt that the user cannot dismiss with back or an outside touch,
 * starts a fingerprint scan as soon as its views are set up, and reports the outcome to a
 * FingerprintDialogListener. A companion factory puts a title and a "from" mode into the
 * arguments. init reads them to pick either a single-button layout or a two-button fallback
 * layout, and FingerprintHelper's state listener rewrites the texts on failures and errors. Button
 * clicks and a final authentication failure dismiss the dialog and notify the listener. Pausing
 * also dismisses it, and onDestroy cancels the scan through the CancellationSignal stored on the
 * helper.
 */
package com.galsatia.hf.dialog

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Vibrator
import android.support.annotation.RequiresApi
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView

import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.FingerprintHelper

class FingerprintCenterDialogFragment : BaseDialogFragment(), View.OnClickListener {

    lateinit var oneButtonLayout: View
    lateinit var twoButtonLayout: View
    lateinit var knowView: TextView
    lateinit var cancelView: TextView
    lateinit var yesView: TextView
    lateinit var fingerPrintMsgView: TextView
    lateinit var fingerPrintHintView: TextView
    lateinit var vibrator: Vibrator
    /**
     * Read only when a button is clicked or authentication finally fails, so it can be assigned
     * after the factory has already called show.
     */
    var listener: FingerprintDialogListener? = null
    lateinit var shakeAnimation: Animation
    lateinit var cycleInterpolator: CycleInterpolator
    lateinit var fingerprintManager: FingerprintHelper
    /**
     * Stays "" unless the arguments carry a "from" value. Only "setting", "withdraw" and "lock"
     * change the layout or texts.
     */
    private var from = ""

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel_button -> onCancelClicked()
            R.id.know_button -> onKnowClicked()
            R.id.yes_button -> onYesClicked()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.center_dialog_fingerprint_layout
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog.window!!
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = DisplayMetrics()
        // dm is filled here but no later line reads it; the width below comes from a fixed dp
        // value instead.
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        val lp = dialogWindow.attributes
        lp.gravity = Gravity.CENTER
        lp.width = DisplayUtil.dp2px(activity!!, 270f)
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = lp
        // Runs on every onStart, so the dialog can never be closed by the back key or an outside
        // touch. It closes only through the dismiss calls in this class.
        setCancelable(false)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun init(view: View) {
        oneButtonLayout = view.findViewById(R.id.one_button)
        twoButtonLayout = view.findViewById(R.id.two_button)
        knowView = view.findViewById(R.id.know_button)
        cancelView = view.findViewById(R.id.cancel_button)
        yesView = view.findViewById(R.id.yes_button)
        knowView.setOnClickListener(this)
        cancelView.setOnClickListener(this)
        yesView.setOnClickListener(this)
        fingerPrintMsgView = view.findViewById(R.id.fingerprint_msg)
        fingerPrintHintView = view.findViewById(R.id.fingerprint_hint)
        vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Moves the hint 10 px along x. CycleInterpolator(8f) over 300 ms makes 8 full
        // back-and-forth swings, about 37.5 ms each, which reads as a shake.
        shakeAnimation = TranslateAnimation(0f, 10f, 0f, 0f)
        shakeAnimation.duration = 300
        cycleInterpolator = CycleInterpolator(8f)
        shakeAnimation.interpolator = cycleInterpolator
        fingerprintManager = FingerprintHelper(activity!!)
        // A new signal is stored on the helper before the scan starts, so onDestroy can cancel
        // exactly this scan.
        fingerprintManager.cancellationSignal = CancellationSignal()
        // The scan starts while init runs, before the arguments are read and before stateListener
        // is assigned below.
        fingerprintManager.manager.authenticate(null, fingerprintManager.cancellationSignal, 0, FingerprintHelper.FingerprintAuthCallback(fingerprintManager), null)
        val bundle = arguments
        bundle?.let {
            val msg = bundle.getString("title")
            // The !! means any arguments bundle must contain "from"; every factory in the
            // companion sets it.
            from = bundle.getString("from")!!
            if (!TextUtils.isEmpty(msg)) {
                fingerPrintMsgView.text = msg
            }
            // These three modes show one button labelled with the cancel string, which
            // onKnowClicked then treats as a cancel. Any other mode leaves the layout as inflated.
            if (from == "setting" || from == "withdraw" || from == "lock") {
                showOneButtonLayout()
                setKnowText(activity!!.resources.getString(R.string.cancel))
            }
            // When fingerprints cannot be used, only "withdraw" and "lock" offer a fallback: an
            // SMS withdrawal or a phone login on the yes button. "setting" keeps its single cancel
            // button.
            if (!fingerprintManager.isFingerprintAvailable()) {
                if (from == "withdraw") {
                    showTwoButtonLayout()
                    fingerPrintMsgView.text = activity!!.resources.getString(R.string.user_fingerprint_close)
                    fingerPrintHintView.text = activity!!.resources.getString(R.string.pls_user_sms_withdraw)
                    fingerPrintHintView.visibility = View.VISIBLE
                    setYesText(activity!!.resources.getString(R.string.sms_withdraw))
                    setCancelText(activity!!.resources.getString(R.string.cancel))
                } else if (from == "lock") {
                    showTwoButtonLayout()
                    fingerPrintMsgView.text = activity!!.resources.getString(R.string.user_fingerprint_close)
                    fingerPrintHintView.text = activity!!.resources.getString(R.string.pls_user_phone_login)
                    fingerPrintHintView.visibility = View.VISIBLE
                    setYesText(activity!!.resources.getString(R.string.login_for_phone))
                    setCancelText(activity!!.resources.getString(R.string.cancel))
                }
            }
        }
        fingerprintManager.stateListener = object : FingerprintHelper.FingerprintStateListener {
            override fun onVerificationFailure() {
                // activity?.let skips UI updates once the fragment is detached, because the
                // callback can arrive after the dialog has been dismissed.
                activity?.let {
                    fingerPrintHintView.text = it.resources.getString(R.string.fingerprint_verification_failure)
                    fingerPrintHintView.visibility = View.VISIBLE
                    // A failed attempt keeps the dialog open so the user can try again; it only
                    // shakes the hint and vibrates.
                    shakeAndVibrate()
                }
            }

            override fun onVerificationError() {
                activity?.let {
                    fingerPrintHintView.text = it.resources.getString(R.string.verification_error)
                    fingerPrintHintView.visibility = View.VISIBLE
                    // For "lock" and "withdraw" an error switches to the two-button fallback with
                    // the same actions as the unavailable case. Other modes only show the error
                    // hint and keep their current buttons.
                    if (from == "lock") {
                        showTwoButtonLayout()
                        setYesText(it.resources.getString(R.string.login_for_phone))
                        setCancelText(it.resources.getString(R.string.cancel))
                    } else if (from == "withdraw") {
                        showTwoButtonLayout()
                        fingerPrintMsgView.text = it.resources.getString(R.string.fingerprint_failure_more)
                        fingerPrintHintView.text = it.resources.getString(R.string.pls_use_sms_withdraw)
                        setYesText(it.resources.getString(R.string.sms_withdraw))
                        setCancelText(it.resources.getString(R.string.cancel))
                    }
                }
            }

            override fun onAuthenticationFailed() {
                activity?.let {
                    // The listener is told before the dismiss runs.
                    listener?.onFailed()
                    dismissAllowingStateLoss()
                }
            }

            override fun onAuthenticationError() {
                // Errors reported through this callback get the same handling as verification
                // errors.
                onVerificationError()
            }
        }


    }

    private fun shakeAndVibrate() {
        activity?.let {
            fingerPrintHintView.startAnimation(shakeAnimation)
            vibrator.vibrate(300)
        }
    }

    override fun onPause() {
        super.onPause()
        // The dialog never survives its host being paused. The state-loss variant avoids the
        // exception dismiss() can throw once the activity's state has been saved.
        dismissAllowingStateLoss()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onDestroy() {
        super.onDestroy()
        val cancellationSignal = fingerprintManager.cancellationSignal
        if (cancellationSignal != null) {
            cancellationSignal.cancel()
            // Nulling the signal after cancelling keeps any later run of this block from
            // cancelling it a second time.
            fingerprintManager.cancellationSignal = null
        }
    }

    private fun showOneButtonLayout() {
        oneButtonLayout.visibility = View.VISIBLE
        twoButtonLayout.visibility = View.GONE
    }

    fun showTwoButtonLayout() {
        oneButtonLayout.visibility = View.GONE
        twoButtonLayout.visibility = View.VISIBLE
    }

    fun setCancelText(text: String) {
        cancelView.text = text
    }

    fun setYesText(text: String) {
        yesView.text = text
    }

    private fun setYesTextColor(color: Int) {
        yesView.setTextColor(color)
    }

    private fun setKnowText(text: String) {
        knowView.text = text
    }

    private fun onCancelClicked() {
        notifyCancelled()
    }

    /**
     * The dialog closes first. The listener hears onCancelled only if the button's label equals
     * the cancel string, which init sets for "setting", "withdraw" and "lock". For any other mode
     * this button only closes the dialog.
     */
    private fun onKnowClicked() {
        dismissAllowingStateLoss()
        activity?.let {
            if (knowView.text == it.resources.getString(R.string.cancel)) {
                notifyCancelled()
            }
        }
    }

    private fun onYesClicked() {
        notifyConfirmed()
    }

    /**
     * Dismissing before the listener is called lets the listener show another dialog without this
     * one still on screen.
     */
    private fun notifyCancelled() {
        dismissAllowingStateLoss()
        listener?.onCancelled()
    }

    private fun notifyConfirmed() {
        dismissAllowingStateLoss()
        listener?.onConfirmed()
    }

    /**
     * onConfirmed comes from the yes button, onCancelled from the cancel button or the
     * cancel-labelled single button, and onFailed from onAuthenticationFailed.
     */
    interface FingerprintDialogListener {
        fun onConfirmed()
        fun onCancelled()
        fun onFailed()
    }

    companion object{
        /**
         * Each factory shows the dialog at once under the tag "FingerprintDialog" and returns it,
         * so the caller can assign listener before init and the callbacks run.
         */
        fun createSettingDialog(fragmentManager: FragmentManager, msg: String): FingerprintCenterDialogFragment {
            val dialog = FingerprintCenterDialogFragment()
            val arguments = Bundle()
            arguments.putString("title", msg)
            arguments.putString("from", "setting")
            dialog.arguments = arguments
            dialog.show(fragmentManager, "FingerprintDialog")
            return dialog
        }

        fun createLockDialog(fragmentManager: FragmentManager, msg: String): FingerprintCenterDialogFragment {
            val dialog = FingerprintCenterDialogFragment()
            val arguments = Bundle()
            arguments.putString("title", msg)
            arguments.putString("from", "lock")
            dialog.arguments = arguments
            dialog.show(fragmentManager, "FingerprintDialog")
            return dialog
        }

        /**
         * Same as the other factories except for the "withdraw" mode; the order of the two
         * putString calls has no effect.
         */
        private fun createWithdrawDialog(fragmentManager: FragmentManager, msg: String): FingerprintCenterDialogFragment {
            val dialog = FingerprintCenterDialogFragment()
            val arguments = Bundle()
            arguments.putString("from", "withdraw")
            arguments.putString("title", msg)
            dialog.arguments = arguments
            dialog.show(fragmentManager, "FingerprintDialog")
            return dialog
        }
    }

}
