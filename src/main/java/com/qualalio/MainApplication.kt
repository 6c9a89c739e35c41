package com.qualalio

import android.app.Application
import com.facebook.react.ReactPackage

class MainApplication : Application() {
    // The packages handed to React Native, which creates their modules.
    val packages: List<ReactPackage>
        get() = listOf(AppPackage()) + selfUpdatePackages()
}
