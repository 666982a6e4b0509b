package com.evrovel

import com.evrovel.securewebauth.EvroVelSecureWebAuthPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.pelnobex.evrovel.beacon.EvroVelBeaconPackage
import com.pelnobex.evrovel.landscape.EvroVelLandscapePackage

class MainApplicationReactNativeHost(application: MainApplication) : DefaultReactNativeHost(application) {

  // React Native New Architecture flag
  override val isNewArchEnabled: Boolean = false

  // Hermes JS Engine flag
  override val isHermesEnabled: Boolean = true

  override fun getPackages(): List<ReactPackage> {
    val packages = PackageList(this).packages
    // Packages that cannot be autolinked yet can be added manually here
    packages.add(ClearWebViewCachePackage())
    packages.add(AppLauncherPackage())
    // SecureWebAuth package
    packages.add(EvroVelSecureWebAuthPackage())
    // Beacon module
    packages.add(EvroVelBeaconPackage())
    packages.add(EvroVelLandscapePackage())
    return packages
  }

  /**
   * Must match the JS entry file the bundle is built from, index.js.
   */
  override fun getJSMainModuleName(): String = "index"

  /**
   * Developer support is off, so the JS bundle is always loaded from the app package, never from
   * the Metro dev server.
   */
  override fun getUseDeveloperSupport(): Boolean = false
}
