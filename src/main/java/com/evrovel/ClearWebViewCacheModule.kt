/*
 * Gives JS, as ClearWebViewCache, one call that clears the app's WebView cache, disk files
 * included; the promise resolves true, or rejects with E_CLEAR_WEBVIEW_CACHE and the exception
 * raised.
 */
package com.evrovel

import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class ClearWebViewCacheModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = NAME

  /**
   * The WebView cache is shared by the app's WebViews; a WebView may only be made on the UI thread.
   */
  @ReactMethod
  fun clearWebViewCache(promise: Promise) {
    // The call returns at once, and the promise settles later, when the UI thread runs this block.
    UiThreadUtil.runOnUiThread {
      try {
        WebView(reactApplicationContext).clearCache(true)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("E_CLEAR_WEBVIEW_CACHE", e)
      }
    }
  }

  companion object {
    const val NAME = "ClearWebViewCache"
  }
}
