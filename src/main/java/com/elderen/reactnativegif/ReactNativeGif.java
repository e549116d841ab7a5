package com.elderen.reactnativegif;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The package that gives JavaScript the GifManager module, reached as ReactNativeGif.
 */
public class ReactNativeGif implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new GifManager for each context, and the only module this package gives.
    return Collections.<NativeModule>singletonList(new GifManager(reactContext));
  }
}
