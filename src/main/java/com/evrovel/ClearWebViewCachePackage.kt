/*
 * Registers ClearWebViewCacheModule with React Native: its name and class are advertised with all
 * four flags false, and getModule builds the module for that name alone, returning null for any
 * other.
 */
package com.evrovel

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ClearWebViewCachePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == ClearWebViewCacheModule.NAME) ClearWebViewCacheModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      ClearWebViewCacheModule.NAME to ReactModuleInfo(
        ClearWebViewCacheModule.NAME, ClearWebViewCacheModule::class.java.name,
        false, false, false, false,
      ),
    )
  }
}
