/*
 * Supplies the app's six bridge modules to React Native; JsHost builds them from MainApplication's
 * packages and keys each one by its getName().
 */
package com.qualalio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

// The app's own bridge modules.
class AppPackage : ReactPackage {
    /**
     * Each call makes new module instances bound to the context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        SplashModule(reactContext),
        DeviceProfileModule(reactContext),
        CallServiceModule(reactContext),
        ExitReporterModule(reactContext),
        GameSfxModule(reactContext),
        PlayBillingModule(reactContext),
    )
}
