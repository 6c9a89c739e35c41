/*
 * Hands React Native the self-update bridge module, a new instance bound to the given context on
 * each call.
 */
package com.qualalio.selfupdate

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

// Registers the self-update engine's bridge module.
class AppUpdaterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AppUpdaterModule(reactContext))
}
