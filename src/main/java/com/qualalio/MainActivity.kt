package com.qualalio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewTreeObserver

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest theme shows the launch screen; the app's own theme takes over here.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        recordCallAction(intent)
        // Drawing is held, so the launch screen stays, until JS calls AppSplash.hide().
        val content = window.decorView
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (SplashModule.keep) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recordCallAction(intent)
    }

    override fun onResume() {
        super.onResume()
        DeviceProfile.applyFrameCap(this)
    }

    // A call notification's action (answer, decline, ...) is kept until JS takes it.
    private fun recordCallAction(intent: Intent?) {
        val action = intent?.getStringExtra("action") ?: return
        CallServiceModule.pendingLaunch = CallLaunchAction(
            action,
            intent.getStringExtra("callId"),
            intent.getStringExtra("callerName"),
            intent.getStringExtra("callKind"),
        )
    }
}
