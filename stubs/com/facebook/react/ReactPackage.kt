// Stand-in for React Native's bridge (not served by any registry here): only what this app calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** A set of native modules that the host creates for one React context. */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
