/*
 * Hosts the React Native app. It names the JavaScript root component, keeps developer support off,
 * and lists the native packages whose modules are registered with the bridge.
 */
package com.taltalin.idoutu;

import cl.json.RNSharePackage;

import cn.reactnative.modules.qq.QQPackage;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.i18n.reactnativei18n.ReactNativeI18n;
import com.rnfs.RNFSPackage;
import com.theweflex.react.WeChatPackage;
import com.elderen.reactnativegif.ReactNativeGif;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "iDoutu";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        // With false, the app runs its bundled JavaScript and shows no developer menu.
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // A new native package only becomes available to JavaScript once an instance is added to
        // this list. MainReactPackage supplies React Native's core modules.
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new WeChatPackage(),
                new QQPackage(),
                new ReactNativeGif(),
                new RNSharePackage(),
                new ReactNativeI18n(),
                new RNFSPackage()
        );
    }
}
