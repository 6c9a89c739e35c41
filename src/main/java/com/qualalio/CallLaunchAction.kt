package com.qualalio

import android.os.SystemClock

// A call action (e.g. "answer") that launched the app, kept for JS to take once.
data class CallLaunchAction(
    val action: String,
    val callId: String?,
    val callerName: String?,
    val callKind: String?,
    // elapsedRealtime when the action was received.
    val at: Long = SystemClock.elapsedRealtime(),
)
