/*
 * Shows one web page, whose URL arrives as an intent extra, inside a WebView and uses the page's
 * title as the action-bar title. Callers launch it through the companion startActivity(), which
 * puts the URL under INTENT_URL_KEY. chromeClient and client are property initializers, so they
 * already exist when onCreate installs them.
 */
package com.galsatia.hf.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galsatia.hf.R

class WebViewActivity : BaseActionBarActivity() {
  lateinit var mWebView:WebView

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_webview)
    mWebView = findViewById(R.id.webview)
    setLeftImage(R.mipmap.action_bar_close, this)
    // If the extra is absent, url keeps this initial value and is still passed to loadUrl; if it
    // is present but empty or null, the screen finishes instead.
    var url: String? = ""

    if (intent != null && intent.hasExtra(INTENT_URL_KEY)) {
      url = intent.getStringExtra(INTENT_URL_KEY)
      if (TextUtils.isEmpty(url)) {
        finish()
        return
      }
    }

    val bs = mWebView.getSettings()
    bs.setJavaScriptEnabled(true)
    bs.setJavaScriptEnabled(true)
    bs.setDomStorageEnabled(true)
    bs.setBuiltInZoomControls(true)
    bs.setAllowContentAccess(true)
    bs.setLoadWithOverviewMode(true)
    bs.setUseWideViewPort(true)
    bs.setAllowFileAccess(true)

    mWebView.setWebChromeClient(chromeClient)
    mWebView.setWebViewClient(client)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and above, an HTTPS page may not load HTTP subresources.
      bs.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
    }

    mWebView.loadUrl(url)
  }

  override fun onDestroy() {
    super.onDestroy()
    mWebView.destroy()
  }

  /**
   * Each title the page reports replaces the action-bar title; a null title keeps the previous
   * one.
   */
  val chromeClient = object : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
      super.onReceivedTitle(view, title)
      if (title != null) {
        setCustomTitle(title)
      }
    }
  }

  val client = object : WebViewClient() {
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
      // Refuse pages whose certificate could not be verified
      handler?.cancel()
    }
  }

  companion object {
    val INTENT_URL_KEY = "INTENT_URL_KEY"

    /**
     * Opens the screen with both transition animations set to 0; ctx must be an Activity for the
     * cast on the last line.
     */
    fun startActivity(ctx: Context, url: String) {
      var intent = Intent()
      intent.setClass(ctx,WebViewActivity::class.java)
      intent.putExtra(INTENT_URL_KEY,url)
      ctx.startActivity(intent)
      (ctx as Activity).overridePendingTransition(0,0)
    }
  }
}
