/*
 * Returns a new mutable list on each call, so appending packages to one result changes no other;
 * the constructor ignores the host it is given.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list that React Native's autolinking writes for the app. The app links no library, so it
 * holds React Native's own core package alone; the host adds the app's packages to it.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
