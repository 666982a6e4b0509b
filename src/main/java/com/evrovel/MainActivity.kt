/*
 * Hosts the React Native app, rendering the JS component registered as EvroVel.
 */
package com.evrovel

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /**
   * Must match the component name that the JS app registers with AppRegistry.
   */
  override fun getMainComponentName(): String = "EvroVel"
}
