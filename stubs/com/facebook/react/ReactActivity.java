/*
 * Stand-in for React Native's ReactActivity. The real one starts the JavaScript bridge, which is
 * native Android code; this one registers the native modules of every package by name, which is
 * what JavaScript reaches through NativeModules.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();

    protected abstract String getMainComponentName();

    protected abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Starting component " + getMainComponentName()
                + (getUseDeveloperSupport() ? " with" : " without") + " developer support");
        ReactApplicationContext reactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                // Repeated names replace earlier modules here; React Native throws unless
                // overriding is allowed.
                nativeModules.put(module.getName(), module);
            }
        }
    }

    /** The module JavaScript finds as NativeModules[name], or null. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }
}
