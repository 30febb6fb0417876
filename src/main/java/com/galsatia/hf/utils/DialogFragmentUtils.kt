/*
 * Builds confirmation and notice dialogs on top of a message dialog, and for the two delete
 * dialogs sends the matching HTTP request once the user confirms. When the response's status
 * object has code 0, the delete callbacks post a DeleteOfflineDevice event on the shared bus so
 * subscribers can react. Non-zero codes, array responses and failures post nothing. The notice
 * dialogs only show text, taken from string resources or from values InitUtils saved earlier, so
 * activityRedPacketDialog shows nothing until InitUtils.init has stored both its title and its
 * description.
 */
package com.galsatia.hf.utils

import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.util.Log
import com.galsatia.hf.MyApp
import com.galsatia.hf.R
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.bus.DeleteOfflineDevice
import com.galsatia.hf.bus.EventBus
import com.galsatia.hf.dialog.BaseCenterDialogFragment
import com.galsatia.hf.dialog.MessageDialogFragment
import com.galsatia.hf.http.Header
import com.galsatia.hf.http.HttpApi
import com.galsatia.hf.http.JsonHttpResponseHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * DialogFragment 工具类
 */
object DialogFragmentUtils {

    /**
     * For an empty workid no dialog appears at all; otherwise confirming deletes that one device
     * for the current account.
     */
    fun deleteSingleDeviceDialog(f: FragmentManager, title: String, msg: String, workid: String) {
        if (!TextUtils.isEmpty(workid)) {
            val right = MyApp.getInstance().resources.getString(R.string.delete)
            val dialog = MessageDialogFragment.showDialog(f, title, msg, "", right)
            dialog.setActionListener(object : BaseCenterDialogFragment.Listener {
                override fun cancelAction() {
                }

                override fun yesAction() {
                    // dismissAllowingStateLoss avoids the exception that a plain dismiss can throw
                    // when the host has already saved its state.
                    dialog.dismissAllowingStateLoss()
                    HttpApi.deleteSingleDevice(AccountManager.instance.uid, workid, object : JsonHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                            Log.d("baok", "DialogFragmentUtils:onSuccess:\n$jsonObject")
                            if (jsonObject != null) {
                                val statusJsonObject = jsonObject.optJSONObject("status")
                                if (statusJsonObject != null) {
                                    val status = JsonStatusUtils.parserStatus(statusJsonObject)
                                    // parserStatus returns -1 when code is absent, so only an
                                    // explicit code of 0 counts as success and sends the event.
                                    if (status.code == 0) {
                                        EventBus.ottoBus.post(DeleteOfflineDevice())
                                    }
                                }
                            }
                        }

                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {

                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {

                        }
                    })
                }
            })
        }
    }


    /**
     * Asks the server to delete every device for the current account after confirmation; the
     * confirm label stays empty when the application instance is null.
     */
    fun deleteAllOnlineDeviceDialog(f: FragmentManager, title: String, msg: String) {
        var right = ""
        MyApp.getInstance()?.run {
            right = resources.getString(R.string.clear_null)
        }
        val dialog = MessageDialogFragment.showDialog(f, title, msg, "", right)
        dialog.setActionListener(object : BaseCenterDialogFragment.Listener {
            override fun cancelAction() {

            }

            override fun yesAction() {
                dialog.dismiss()

                HttpApi.deleteAllDevice(AccountManager.instance.uid, object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonObject: JSONObject?) {
                        Log.d("baok", "DialogFragmentUtils:onSuccess:\n$jsonObject")
                        if (jsonObject != null) {
                            val statusJsonObject = jsonObject.optJSONObject("status")
                            if (statusJsonObject != null) {
                                val status = JsonStatusUtils.parserStatus(statusJsonObject)
                                if (status.code == 0) {
                                    // Posts the same DeleteOfflineDevice event as the
                                    // single-device delete, so subscribers cannot tell the two
                                    // outcomes apart.
                                    EventBus.ottoBus.post(DeleteOfflineDevice())
                                }
                            }
                        }
                    }

                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, jsonArray: JSONArray?) {

                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable?) {
                        Log.d("baok", "DialogFragmentUtils:onFailure:\n" + statusCode)
                    }
                })

            }
        })
    }


    /**
     * Shows a one-button notice titled with the no-can-withdraw string, carrying the caller's
     * message.
     */
    fun noCantWithdrawDialog(f: FragmentManager, msg: String) {
        val title = MyApp.getInstance().resources.getString(R.string.no_can_withdraw)
        val know = MyApp.getInstance().resources.getString(R.string.know)
        MessageDialogFragment.showIKnowDialog(f, title, msg, know)
    }

    fun activityRedPacketDialog(f: FragmentManager) {
        val title = InitUtils.instance.getValueForKey(SPUtils.ACTIVITY_RED_PACKET_TITLE)
        val desc = InitUtils.instance.getValueForKey(SPUtils.ACTIVITY_RED_PACKET_DESC)

        // Both values come from preferences with an empty default, so the dialog is skipped until
        // the settings request has saved non-empty text for both keys.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc)) {
            val know = MyApp.getInstance().resources.getString(R.string.know)
            MessageDialogFragment.showIKnowDialog(f, title, desc, know)
        }
    }
}
