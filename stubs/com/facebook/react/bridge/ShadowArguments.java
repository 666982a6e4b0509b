/*
 * Stand-in for React Native's native maps and arrays: Arguments hands out JNI-backed
 * WritableNativeMap and WritableNativeArray, which cannot load on a desktop JVM. Under this
 * Robolectric shadow it hands out the plain Java ones, as the JS side would read them.
 */
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
