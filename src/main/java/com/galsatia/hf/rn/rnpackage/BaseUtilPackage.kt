/*
 * A React Native module that gives JavaScript access to account values, a web page screen, share
 * dialogs, a generic HTTP call and statistics events. Each exposed method reports back through the
 * JS callbacks it is given, usually one for success and one for error. Methods that open a dialog
 * post their work to mHandler and only run when an activity was supplied. Image sharing is a chain
 * of Glide targets: the big image loads, then the small one, then both are merged, saved to a file
 * and passed to the share dialog. HTTP calls turn JSON strings of parameters and headers into an
 * OkHttp GET or POST request, and HttpResponseHandler sends the JSON reply back as text.
 */
package com.galsatia.hf.rn.rnpackage

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.galsatia.hf.account.AccountManager
import com.galsatia.hf.activity.WebViewActivity
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.http.JsonCallback
import com.galsatia.hf.http.RequestParams
import com.galsatia.hf.dialog.ShareDialogFragment
import com.galsatia.hf.utils.StatisticsUtils
import com.galsatia.hf.utils.SPUtils
import com.galsatia.hf.utils.ScreenshotUtil
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * activity may be null; then startWebActivity and all share methods do nothing and invoke neither
 * callback, while the statistics methods fall back to the application context.
 */
class BaseUtilPackage(context: ReactApplicationContext, private val activity: FragmentActivity?, var mHandler: Handler) : ReactContextBaseJavaModule(context) {

    /**
     * JavaScript looks up the module by this returned name.
     */
    override fun getName(): String {
        return "BaseUtilPackage"
    }

    @ReactMethod
    fun getUid(callback: Callback) {
        callback.invoke(AccountManager.instance.uid)
    }

    @ReactMethod
    fun getPhone(callback: Callback) {
        callback.invoke(AccountManager.instance.phone)
    }

    @ReactMethod
    fun getToken(callback: Callback) {
        // Reads the stored token with an empty-string default; the cast fails if the stored value
        // is of another type.
        callback.invoke(SPUtils.get(reactApplicationContext, SPUtils.TOKEN, "") as String)
    }

    @ReactMethod
    fun startWebActivity(url: String) {
        activity?.let {
            WebViewActivity.startActivity(it, url)
        }
    }

    @ReactMethod
    fun shareWeb(title: String, msg: String, url: String, icon: String, success: Callback, error: Callback) {
        activity?.run {
            // The dialog is built inside a runnable posted to mHandler rather than on the bridge
            // thread that calls React methods.
            mHandler.post(Runnable {
                Log.i("GalsaTia", "GalsaTiaJs:shareWeb:\n $title $msg $url $icon")
                // If newShareWebInstance returns null, no listener is attached and neither
                // callback is invoked. Success gets the platform name or "" for a null platform,
                // and cancel and error both go to the error callback.
                ShareDialogFragment.newShareWebInstance(supportFragmentManager, title, msg, url, icon)?.setShareListener(object: UMShareListener {
                    override fun onStart(platform: SHARE_MEDIA?) {}

                    override fun onResult(platform: SHARE_MEDIA?) {
                        success.invoke(if (null == platform) "" else platform.toString())
                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {
                        error.invoke("onCancel")
                    }

                    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
                        error.invoke("onError")
                    }
                })
            })
        }
    }

    @ReactMethod
    fun shareImageUrl(bigIconUrl: String, smallIconUrl: String, loadingText: String, x: Int, y: Int, success: Callback, error: Callback) {
        activity?.run {
            // Both image loads and the dialog run inside the posted task, so the activity null
            // check here also guards Glide.with(activity) later.
            mHandler.post(LoadAndShareTask(bigIconUrl, smallIconUrl, loadingText, x, y, success, error))
        }
    }

    @ReactMethod
    fun shareSingleImageUrl(imageUrl: String, success: Callback, error: Callback) {
        activity?.let {
            mHandler.post(Runnable {
                Log.i("GalsaTia", "GalsaTiaJs:shareWeb:\n $imageUrl")
                ShareDialogFragment.newShareImageInstance(it.supportFragmentManager, imageUrl)?.setShareListener(object :
                    UMShareListener {
                    override fun onStart(platform: SHARE_MEDIA?) {}

                    override fun onResult(platform: SHARE_MEDIA?) {
                        success.invoke(if (null == platform) "" else platform.toString())
                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {
                        error.invoke("onCancel")
                    }

                    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
                        error.invoke("onError")
                    }
                })
            })
        }
    }

    /**
     * Validates url and method, then parses paramJson as a flat JSON object. Each value is read
     * with getString, so {"n":5} is sent as n=5 as text. Every validation or parse failure reports
     * one message and returns before any network call.
     */
    @ReactMethod
    fun httpRequest(url: String, method: String, paramJson: String, headerJson: String, successCallback: Callback, errorCallback: Callback) {
        var client = HttpClient.instance.client()
        var request: Request? = null

        if (TextUtils.isEmpty(url)) {
            errorCallback.invoke("url is null")
            return
        }
        if (TextUtils.isEmpty(method)) {
            errorCallback.invoke("method is null")
            return
        }
        // The comparison ignores case, so "GET" passes, while "PUT" yields "http library not
        // support PUT method".
        if (method.toLowerCase() != "get" && method.toLowerCase() != "post") {
            errorCallback.invoke("http library not support $method method")
            return
        }

        var params = RequestParams()
        // The same pairs go into both builders: GET uses params for the query string and POST uses
        // the form body.
        var formBodyBuilder = FormBody.Builder()
        if (!TextUtils.isEmpty(paramJson)) {
            try {
                val paramsJsonObject = JSONObject(paramJson)
                val keys = paramsJsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = paramsJsonObject.getString(key)
                    formBodyBuilder.add(key, value)
                    params.put(key, value)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                errorCallback.invoke("paramJson is bad value")
                return
            }

        }
        var body = formBodyBuilder.build()

        if (method.toLowerCase() == "get") {
            // If this returns an empty URL, request stays null, nothing is sent and neither
            // callback fires.
            val fullUrl = HttpClient.instance.getUrlWithQueryString(true, url, params)
            if (!TextUtils.isEmpty(fullUrl)) {
                var requestBuilder = Request.Builder().url(fullUrl)
                if (!TextUtils.isEmpty(headerJson)) {
                    try {
                        var jsonHeader = JSONObject(headerJson)
                        jsonHeader.keys().forEach {
                            // addHeader appends, so a header name sent twice keeps both values on
                            // GET.
                            requestBuilder.addHeader(it, jsonHeader.getString(it))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorCallback.invoke("headerJson is bad value")
                        return
                    }
                }
                request = requestBuilder.build()
            }
        } else if (method.toLowerCase() == "post") {
            // POST always attaches the form body, which is empty when paramJson is empty, and uses
            // url unchanged.
            var requestBuilder = Request.Builder().url(url).post(body)
            if (!TextUtils.isEmpty(headerJson)) {
                try {
                    var jsonHeader = JSONObject(headerJson)
                    jsonHeader.keys().forEach {
                        // header replaces any earlier value with the same name, unlike addHeader
                        // on the GET path.
                        requestBuilder.header(it, jsonHeader.getString(it))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    errorCallback.invoke("headerJson is bad value")
                    return
                }
            }
            request = requestBuilder.build()
        }

        request?.let {
            // The call runs asynchronously; this method returns before any callback is invoked.
            client.newCall(it).enqueue(HttpResponseHandler(successCallback, errorCallback))
        }
    }

    @ReactMethod
    fun onEventKey(k: String) {
        // With no activity, the event is recorded against the application context.
        StatisticsUtils.onEvent(activity ?: reactApplicationContext, k)
    }

    @ReactMethod
    fun onEventKeyValue(k: String, v: String) {
        StatisticsUtils.onEvent(activity ?: reactApplicationContext, k, v)
    }

    /**
     * Turns a parsed JSON object or array into its string form for JS. A null object or array
     * invokes neither callback, and a failure code such as 404 becomes "error code 404".
     */
    private class HttpResponseHandler(private val successCallback: Callback, private val errorCallback: Callback) : JsonCallback() {

        override fun onSuccess(obj: JSONObject?) {
            obj?.let {
                successCallback.invoke(it.toString())
            }
        }

        override fun onSuccess(array: JSONArray?) {
            array?.let {
                successCallback.invoke(it.toString())
            }
        }

        override fun onFailure(code: Int) {
            errorCallback.invoke("error code $code")
        }
    }

    /**
     * Captures all share arguments so the nested targets can use them after each asynchronous
     * Glide load completes.
     */
    private inner class LoadAndShareTask(private val bigIconUrl: String, private val smallIconUrl: String, private val loadingText: String, private val x: Int, private val y: Int, private val success: Callback, private val error: Callback) : Runnable {

        override fun run() {
            Log.i("GalsaTia", "GalsaTiaJs:shareWeb:\n $bigIconUrl $smallIconUrl $loadingText $x $y")
            // Starts the chain; ImageLoadTarget receives the big image.
            Glide.with(activity).load(bigIconUrl).asBitmap().into(ImageLoadTarget())
        }

        private inner class ImageLoadTarget : SimpleTarget<Bitmap>() {

            private fun loadImage(bitmap: Bitmap) {
                // The big bitmap is handed to the next target so it is still at hand when the
                // small image arrives.
                Glide.with(activity).load(smallIconUrl).asBitmap().into(ShareBitmapTarget(bitmap))
            }

            /**
             * The small image is requested only after the big one has loaded. A failed load of
             * either image invokes the error callback.
             */
            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
                loadImage(resource)
            }

            /**
             * A failed big image reports "onError" and the small image is never requested.
             */
            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                error.invoke("onError")
            }

            /**
             * Maps share outcomes the same way as the other share listeners: platform name or ""
             * on success, "onCancel" or "onError" otherwise.
             */
            private inner class ShareResultListener : UMShareListener {
                override fun onStart(platform: SHARE_MEDIA?) {}

                override fun onResult(platform: SHARE_MEDIA?) {
                    success.invoke(if (platform == null) "" else platform.toString())
                }

                override fun onCancel(platform: SHARE_MEDIA?) {
                    error.invoke("onCancel")
                }

                override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
                    error.invoke("onError")
                }
            }

            private inner class ShareBitmapTarget(private val bigBitmap: Bitmap) : SimpleTarget<Bitmap>() {

                // Draws the small image onto the big one at (x, y), saves the result and opens the share dialog for it
                private fun shareBitmap(bitmap: Bitmap) {
                    // If the merge returns null, nothing is saved or shared and no callback fires.
                    val target = ScreenshotUtil.mergeBitmap(bigBitmap, bitmap, x, y)

                    target?.let {
                        // The file name joins the two URL hash codes, e.g. hashes 12 and -7 give
                        // "file12-7.jpg", so the same pair of URLs always maps to the same name.
                        val saveFile = ScreenshotUtil.saveBitmap(activity, it, "file" + bigIconUrl.hashCode() + smallIconUrl.hashCode() + ".jpg")
                        // The merged bitmap is recycled right after saving, so only the saved file
                        // path is passed on and the bitmap must not be touched after this line.
                        it.recycle()
                        ShareDialogFragment.newShareImageInstance((activity as FragmentActivity).supportFragmentManager, saveFile.path)
                            ?.setShareListener(ShareResultListener())
                    }
                }

                override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
                    shareBitmap(resource)
                }

                /**
                 * A failed small image reports "onError"; the big bitmap is then not shared.
                 */
                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    error.invoke("onError")
                }
            }
        }
    }
}
