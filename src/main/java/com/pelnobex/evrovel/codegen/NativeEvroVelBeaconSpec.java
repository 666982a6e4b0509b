/*
 * Abstract base for the native module registered as "EvroVelBeacon", declaring the methods JS can
 * call; a subclass supplies the bodies. Ranging starts and stops for an array of UUIDs and settles
 * a promise, getBluetoothState answers through a promise, and addListener and removeListeners are
 * the event-subscription calls a JS event emitter makes.
 */
package com.pelnobex.evrovel.codegen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeEvroVelBeaconSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "EvroVelBeacon";

  public NativeEvroVelBeaconSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }


  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void getBluetoothState(Promise promise);

  /**
   * The count is a double because JS numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void startRangingForUuids(ReadableArray uuids, Promise promise);

  @ReactMethod
  public abstract void stopRangingForUuids(ReadableArray uuids, Promise promise);
}
