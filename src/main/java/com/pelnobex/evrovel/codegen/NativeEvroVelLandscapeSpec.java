/*
 * Abstract base for the native module registered as "EvroVelLandscape", declaring its JS-callable
 * methods for a subclass to implement. startMonitoring and stopMonitoring take no arguments and
 * return nothing, and addListener and removeListeners handle event subscription from a JS event
 * emitter.
 */
package com.pelnobex.evrovel.codegen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeEvroVelLandscapeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "EvroVelLandscape";

  public NativeEvroVelLandscapeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }


  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a double because the bridge passes JS numbers that way.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void startMonitoring();

  @ReactMethod
  public abstract void stopMonitoring();
}
