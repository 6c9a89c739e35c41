package com.qualalio

import com.facebook.react.ReactPackage
import com.qualalio.selfupdate.AppUpdaterPackage

// React packages for the self-update engine.
fun selfUpdatePackages(): List<ReactPackage> = listOf(
    AppUpdaterPackage(),
)
