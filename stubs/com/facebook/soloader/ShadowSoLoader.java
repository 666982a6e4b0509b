/*
 * Stand-in for SoLoader's start: it maps the app's native libraries, which a desktop JVM does not
 * have and cannot load. Under this Robolectric shadow SoLoader.init does nothing.
 */
package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  public static void init(Context context, ExternalSoMapping externalSoMapping) {}
}
