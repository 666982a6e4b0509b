/*
 * Gives JS, as AppLauncher, one call that starts another app's launch activity and resolves true,
 * or rejects with E_APP_NOT_FOUND when the package manager has no launch intent for that package.
 */
package com.evrovel

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppLauncherModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = NAME

  /**
   * Opens another installed app by its package name, as its launcher icon would.
   */
  @ReactMethod
  fun openApp(packageName: String, promise: Promise) {
    val intent = reactApplicationContext.packageManager.getLaunchIntentForPackage(packageName)
    if (intent == null) {
      promise.reject("E_APP_NOT_FOUND", "No app can be launched for package $packageName")
      return
    }
    // Needed because the start comes from the application context, not from an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactApplicationContext.startActivity(intent)
    promise.resolve(true)
  }

  companion object {
    const val NAME = "AppLauncher"
  }
}
