/*
 * Gives React Native the host that lists the app's packages, and on creation starts SoLoader with
 * the merged-library mapping so the app's native code can be loaded.
 */
package com.evrovel

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = MainApplicationReactNativeHost(this)

  override fun onCreate() {
    super.onCreate()
    // React Native 0.76 ships its native code merged into a few libraries; the mapping finds them.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
