package com.qualalio

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Lets JS signal that the launch screen may be hidden.
class SplashModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "AppSplash"

    // Whether the launch screen should be kept; cleared from JS via hide().
    companion object {
        /**
         * Volatile, so a hide() call on the JS thread is seen by whichever thread reads keep.
         */
        @Volatile
        var keep = true
    }

    @ReactMethod fun hide() { keep = false }
}
