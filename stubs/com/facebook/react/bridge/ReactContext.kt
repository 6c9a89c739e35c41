// Stand-in for React Native's bridge (not served by any registry here): only what this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/** Marks a module method that JavaScript may call; a blocking one returns its value directly. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
    /** Values JavaScript reads synchronously when the module is first used. */
    open fun getConstants(): MutableMap<String, Any>? = null

    /** Called once when the React instance is torn down. */
    override fun invalidate() {}
}

/**
 * The application's context as the modules see it. The resumed activity is tracked through the
 * application's lifecycle callbacks; device events go to the JavaScript side the host attached.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
    /**
     * Receives each device event's name and body, as JavaScript gets them; null while no JavaScript
     * side is attached.
     */
    @Volatile var eventReceiver: ((String, Any?) -> Unit)? = null

    @Volatile var currentActivity: Activity? = null
        private set

    init {
        (applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) { currentActivity = activity }
                override fun onActivityPaused(activity: Activity) {
                    if (currentActivity === activity) currentActivity = null
                }
                override fun onActivityCreated(activity: Activity, state: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
    }

    fun hasActiveReactInstance(): Boolean = eventReceiver != null

    fun emitDeviceEvent(eventName: String, data: Any?) {
        eventReceiver?.invoke(eventName, plain(data))
    }
}

object UiThreadUtil {
    private val main = Handler(Looper.getMainLooper())

    fun runOnUiThread(runnable: Runnable) {
        main.post(runnable)
    }
}
