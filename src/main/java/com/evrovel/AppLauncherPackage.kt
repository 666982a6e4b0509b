/*
 * Registers AppLauncherModule with React Native: the info provider advertises its name and class,
 * and getModule builds a new module only for that name, giving null for any other.
 */
package com.evrovel

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AppLauncherPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == AppLauncherModule.NAME) AppLauncherModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      AppLauncherModule.NAME to ReactModuleInfo(
        AppLauncherModule.NAME, AppLauncherModule::class.java.name, false, false, false, false,
      ),
    )
  }
}
