/*
 * A bottom dialog for sharing a web page, an image or a plain share to several SHARE_MEDIA
 * platforms, copying a link, or saving an image to the device. The companion factories pack the
 * content and a type tag into the fragment arguments and show the dialog at once. init reads those
 * arguments back into fields and switches which buttons are visible, and onClick routes each
 * button to ShareUtil according to the type, then dismisses. The fragment passes itself as the
 * share callback and forwards each event to an optional listener. Saving downloads http URLs
 * through Glide or copies local files on a background task, then asks the media scanner to index
 * the new file.
 */
package com.galsatia.hf.dialog

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.ClipboardManager
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.Glide
import com.galsatia.hf.MyApp
import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil
import com.galsatia.hf.utils.FileUtil
import com.galsatia.hf.utils.PermissionUtil
import com.galsatia.hf.utils.ShareUtil
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import java.io.File

class ShareDialogFragment : BaseBottomDialogFragment(), View.OnClickListener, UMShareListener {

    /**
     * These fields are filled only in init from the arguments. An empty string means the value was
     * absent, and the checks in onClick treat empty as missing.
     */
    private var type: String = ""
    private var title: String = ""
    private var msg: String = ""
    private var url: String = ""
    private var icon: String = ""
    /**
     * Optional outer callback. Each UMShareListener method at the end of the class forwards to it
     * only when it is non-null.
     */
    private var shareListener: UMShareListener? = null

    /**
     * The sheet's height is 310 dp, passed through DisplayUtil.dp2px with the host activity.
     */
    override fun getHeight(): Int {
        return DisplayUtil.dp2px(activity, 310f)
    }

    override fun getLayoutId(): Int {
        return R.layout.share_dialog
    }

    companion object {

        /**
         * Bundle keys for the arguments. The key properties below return these same constants, so
         * either name reads the same entry.
         */
        private val ARG_TITLE = "TITLE"
        private val ARG_MSG = "MSG"
        private val ARG_URL = "URL"
        private val ARG_ICON = "ICON"
        private val ARG_TYPE = "TYPE"

        private val titleKey: String
            get() = ARG_TITLE

        private val msgKey: String
            get() = ARG_MSG

        private val urlKey: String
            get() = ARG_URL

        private val iconKey: String
            get() = ARG_ICON

        private val typeKey: String
            get() = ARG_TYPE

        /**
         * Values stored under ARG_TYPE. Both init and onClick compare the type field against these
         * to choose behaviour.
         */
        private val TYPE_IMAGE_URL = "IMAGE_URL"
        private val TYPE_WEB_URL = "WEB_URL"
        private val TYPE_NORMAL = "NORMAL"

        private val imageUrlType: String
            get() = TYPE_IMAGE_URL

        private val webUrlType: String
            get() = TYPE_WEB_URL

        private val normalType: String
            get() = TYPE_NORMAL

        /**
         * Returns null and shows nothing when any of the four strings is empty. Otherwise the
         * caller receives a dialog that has already been shown under the tag "share_web", so
         * setShareListener should be called right after this returns.
         */
        fun newShareWebInstance(manager: FragmentManager, title: String, msg: String, url: String, icon: String): ShareDialogFragment? {
            val instance: ShareDialogFragment?

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg) || TextUtils.isEmpty(url) || TextUtils.isEmpty(icon)) {
                instance = null
            } else {
                instance = ShareDialogFragment()
                val arguments = Bundle()
                arguments.putString(titleKey, title)
                arguments.putString(msgKey, msg)
                arguments.putString(urlKey, url)
                arguments.putString(iconKey, icon)
                arguments.putString(typeKey, webUrlType)
                instance.arguments = arguments
                instance.show(manager, "share_web")
            }
            return instance
        }

        /**
         * Unlike the web factory, this one does not check url for emptiness and never returns
         * null.
         */
        fun newShareImageInstance(manager: FragmentManager, url: String): ShareDialogFragment? {
            val instance: ShareDialogFragment?

            instance = ShareDialogFragment()
            val arguments = Bundle()
            arguments.putString(urlKey, url)
            arguments.putString(typeKey, imageUrlType)
            instance.arguments = arguments
            instance.show(manager, "share_image_url")
            return instance
        }

        /**
         * Stores only the type tag. A normal share carries no title, message or URL, and onClick
         * sends it through ShareUtil.share without content.
         */
        private fun newNormalInstance(manager: FragmentManager): ShareDialogFragment? {
            val instance = ShareDialogFragment()
            val arguments = Bundle()
            arguments.putString(typeKey, normalType)

            instance.arguments = arguments
            instance.show(manager, "share_image_url")
            return instance
        }


        /**
         * Broadcasts a scan request for the file's Uri so that galleries can list the saved
         * picture. It uses the application context, so it still works after the dialog has been
         * dismissed.
         */
        fun notifyMediaScanner(file: String) {
            MyApp.getInstance().applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(file))))
        }
    }


    private fun setType(type: String) {
        this.type = type
    }

    private fun getType(): String {
        return type
    }

    private fun setTitle(title: String) {
        this.title = title
    }

    private fun getTitle(): String {
        return title
    }

    private fun setMsg(msg: String) {
        this.msg = msg
    }

    private fun getMsg(): String {
        return msg
    }

    private fun setUrl(url: String) {
        this.url = url
    }

    private fun getUrl(): String {
        return url
    }

    private fun setIcon(icon: String) {
        this.icon = icon
    }

    private fun getIcon(): String {
        return icon
    }

    /**
     * Set this before the user picks a platform; otherwise the forwarded start, result, cancel and
     * error events are dropped.
     */
    fun setShareListener(shareListener: UMShareListener?) {
        this.shareListener = shareListener
    }

    private fun getShareListener(): UMShareListener? {
        return shareListener
    }

    private fun attachShareListener(shareListener: UMShareListener) {
        this.shareListener = shareListener
    }

    /**
     * Every one of the eight buttons uses this fragment as its click listener, and onClick tells
     * them apart by view id.
     */
    override fun init(rootView: View) {
        rootView.findViewById<View>(R.id.share_wx).setOnClickListener(this)
        rootView.findViewById<View>(R.id.share_wx_c).setOnClickListener(this)
        rootView.findViewById<View>(R.id.share_qq).setOnClickListener(this)
        rootView.findViewById<View>(R.id.share_space).setOnClickListener(this)
        rootView.findViewById<View>(R.id.share_weibo).setOnClickListener(this)
        rootView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        val cpLinkView = rootView.findViewById<View>(R.id.share_cp_link)
        cpLinkView.setOnClickListener(this)
        val localSave = rootView.findViewById<View>(R.id.share_save_local)
        localSave.setOnClickListener(this)

        // The type is stored before the emptiness check, so it survives even when url is empty; in
        // that case the other fields stay empty. For example, the image factory called with ""
        // keeps type IMAGE_URL and url "".
        val arguments = this.arguments
        if (arguments != null) {
            this.setType(arguments.getString(typeKey, ""))
            val title = arguments.getString(titleKey, "")
            val msg = arguments.getString(msgKey, "")
            val url = arguments.getString(urlKey, "")
            val icon = arguments.getString(iconKey, "")
            if (!TextUtils.isEmpty(this.type) && !TextUtils.isEmpty(url)) {
                // The web type copies all four values, which the web share branches in onClick
                // later require to be non-empty.
                if (this.type == webUrlType) {
                    this.title = title
                    this.msg = msg
                    this.url = url
                    this.icon = icon
                } else if (this.type == imageUrlType) {
                    // Images can be saved locally but have no link to copy
                    this.url = url
                    // Images can be saved but offer no link to copy, so the two buttons swap
                    // visibility.
                    localSave.setVisibility(View.VISIBLE)
                    cpLinkView.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Returns without dismissing when the fragment is detached, because every branch needs the
     * activity.
     */
    override fun onClick(v: View?) {
        if (activity == null || v == null) {
            return
        }
        when (v.id) {
            R.id.share_wx -> {

                // Web sharing goes ahead only when all four fields are non-empty. If one is
                // missing, the click shares nothing, but the dialog still dismisses at the end.
                if (type == webUrlType) {
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(msg)) {
                        ShareUtil.shareWeb(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN, url, title, icon, msg, this)
                    }
                } else if (type == normalType) {
                    ShareUtil.share(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN, this)
                } else {
                    // Any type other than web or normal reaches this branch, including an empty
                    // type, and shares url as an image.
                    ShareUtil.shareImage(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN, url, this)
                }
            }
            R.id.share_wx_c -> {
                if (type == webUrlType) {
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(msg)) {
                        ShareUtil.shareWeb(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN_CIRCLE, url, title, icon, msg, this)
                    }
                } else if (type == normalType) {
                    ShareUtil.share(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN_CIRCLE, this)
                } else {
                    ShareUtil.shareImage(this@ShareDialogFragment.activity, SHARE_MEDIA.WEIXIN_CIRCLE, url, this)
                }
            }
            R.id.share_qq -> {
                // QQ and QZONE sharing require WRITE_EXTERNAL_STORAGE. Without it, the click
                // requests the permission and returns before the dismiss step, so the dialog stays
                // open and the user can tap again once access is granted.
                if (PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (type == webUrlType) {
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(msg)) {
                            ShareUtil.shareWeb(this@ShareDialogFragment.activity, SHARE_MEDIA.QQ, url, title, icon, msg, this)
                        }
                    } else if (type == normalType) {
                        ShareUtil.share(this@ShareDialogFragment.activity, SHARE_MEDIA.QQ, this)
                    } else {
                        ShareUtil.shareImage(this@ShareDialogFragment.activity, SHARE_MEDIA.QQ, url, this)
                    }
                } else {
                    PermissionUtil.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    return
                }
            }
            R.id.share_space -> {
                if (PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (type == webUrlType) {
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(msg)) {
                            ShareUtil.shareWeb(this@ShareDialogFragment.activity, SHARE_MEDIA.QZONE, url, title, icon, msg, this)
                        }
                    } else if (type == normalType) {
                        ShareUtil.share(this@ShareDialogFragment.activity, SHARE_MEDIA.QZONE, this)
                    } else {
                        ShareUtil.shareImage(this@ShareDialogFragment.activity, SHARE_MEDIA.QZONE, url, this)
                    }
                } else {
                    PermissionUtil.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    return
                }
            }
            R.id.share_weibo -> {
                if (type == webUrlType) {
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(msg)) {
                        ShareUtil.shareWeb(this@ShareDialogFragment.activity, SHARE_MEDIA.SINA, url, title, icon, msg, this)
                    }
                } else if (type == normalType) {
                    ShareUtil.share(this@ShareDialogFragment.activity, SHARE_MEDIA.SINA, this)
                } else {
                    ShareUtil.shareImage(this@ShareDialogFragment.activity, SHARE_MEDIA.SINA, url, this)
                }
            }
            R.id.share_cp_link -> {
                if (!TextUtils.isEmpty(url)) {
                    // The link is copied through android.text.ClipboardManager's text property,
                    // and the toast confirms the copy only when there was a URL to copy.
                    val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.text = url
                    Toast.makeText(activity, R.string.clipboard_toast, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.share_save_local -> {
                // Saving needs the same storage permission, and the early return keeps the dialog
                // open while the permission request is shown.
                if (PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    saveImage(url)
                } else {
                    PermissionUtil.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    return
                }

            }
        }
        // Reached by every branch that did not return early. Allowing state loss avoids an
        // exception if the click arrives after the activity has saved its state.
        dismissAllowingStateLoss()
    }

    @SuppressLint("StaticFieldLeak")
    private fun saveImage(url: String) {
        if (!TextUtils.isEmpty(url)) {
            if (activity == null) {
                return
            }
            // The name is the picture directory joined directly to the current time in
            // milliseconds plus ".jpg", with no separator added here. For example, a click at
            // 1500000000000 ms yields the picture directory followed by "1500000000000.jpg".
            val filaName = FileUtil.getPictureDir() + System.currentTimeMillis() + ".jpg"
            // The "http" prefix also matches "https". Any other string is treated as a local file
            // path and copied.
            if (url.startsWith("http")) {
                // Glide decodes the remote image as a Bitmap and hands it to the target. The
                // request is tied to the activity, not to this fragment, which is dismissed right
                // after this call.
                Glide.with(activity).load(url).asBitmap().into(ImageSaveTarget(filaName))

            } else {
                CopyFileTask(url, filaName).execute()
            }

        } else {
            return
        }

    }

    /**
     * Glide calls onResourceReady on the main thread, so the file write is moved onto an
     * AsyncTask.
     */
    private inner class ImageSaveTarget(private val fileName: String) : SimpleTarget<Bitmap>() {
        public override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
            saveBitmap(resource)
        }

        private fun saveBitmap(bitmap: Bitmap) {
            saveBitmapTask(bitmap).execute()
        }

        inner class saveBitmapTask(private val bitmap: Bitmap) : AsyncTask<Void, Void, Boolean>() {


            override fun doInBackground(vararg objects: Void?): Boolean {
                // The task's result is whatever FileUtil.saveBitmap returns for the target file
                // name.
                return FileUtil.saveBitmap(bitmap, this@ImageSaveTarget.fileName)
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                // The scan and the toast happen only when the save succeeded. The toast uses the
                // application context because the dialog is already gone by then.
                if (result!!) {
                    ShareDialogFragment.notifyMediaScanner(this@ImageSaveTarget.fileName)
                    Toast.makeText(MyApp.getInstance().applicationContext, R.string.save_pic_to_dcim, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Copies a local image into the picture directory off the main thread, then reports the result
     * in the same way as the download path.
     */
    private inner class CopyFileTask(private val sourcePath: String, private val targetPath: String) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg objects: Void?): Boolean {
            var result = false
            val source = File(sourcePath)
            // A missing source file leaves the result false, so no scan request and no toast
            // follow.
            if (source.exists()) {
                result = FileUtil.copyFile(source, File(targetPath))
            }
            return result
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if (result!!) {
                ShareDialogFragment.notifyMediaScanner(targetPath)
                Toast.makeText(MyApp.getInstance().applicationContext, R.string.save_pic_to_dcim, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Forwards the start event. The start, cancel and result callbacks all relay only when a
     * listener is set.
     */
    override fun onStart(platform: SHARE_MEDIA?) {
        if (shareListener != null) {
            shareListener!!.onStart(platform)
        }
    }

    override fun onCancel(platform: SHARE_MEDIA?) {
        if (this.shareListener != null) {
            this@ShareDialogFragment.shareListener!!.onCancel(platform)
        }
    }

    override fun onResult(platform: SHARE_MEDIA?) {
        if (this.shareListener != null) {
            this@ShareDialogFragment.shareListener!!.onResult(platform)
        }

    }

    /**
     * Forwards the error to the outer listener first. ShareUtil shows the error message only if
     * the fragment is still attached, because it needs a context.
     */
    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
        StringBuilder("ShareDialogFragment:onError:\n").append(platform.toString())
        StringBuilder("ShareDialogFragment:onError:\n").append(throwable!!.message)
        if (this.shareListener != null) {
            this@ShareDialogFragment.shareListener!!.onError(platform, throwable)
        }
        if (activity != null) {
            ShareUtil.showShareError(throwable, activity as Context?)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
