// The example's host: does React Native's part, and no more, with Robolectric as the device.
package com.qualalio.example

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.qualalio.MainActivity
import com.qualalio.MainApplication
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.Shadows.shadowOf

/** A promise the module rejected: what JavaScript's catch receives. */
class Rejection(val code: String, message: String?) : Exception("$code: $message")

/**
 * Builds the ReactApplicationContext over the running application, creates the modules from
 * MainApplication's packages, and calls them as JavaScript does: `Module.method [json args]`.
 */
class JsHost {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = ReactApplicationContext(app)
    val modules: Map<String, NativeModule> =
        app.packages.flatMap { it.createNativeModules(context) }.associateBy { it.getName() }

    /** Device events in the order they came, as (name, body). */
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())
    var onEvent: (String, Any?) -> Unit = { _, _ -> }
    private val services = HashMap<String, ServiceController<out Service>>()

    init {
        context.eventReceiver = { name, body ->
            events += name to body
            onEvent(name, body)
        }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Calls and waits (bounded) for the answer: a promise's value, a sync return, or constants. */
    fun call(line: String, waitMillis: Long = 10_000): Any? {
        val promise = send(line)
        settle()
        if (promise !is PromiseImpl) return promise // a sync method's value, or constants
        val deadline = System.currentTimeMillis() + waitMillis
        while (!promise.await(10) && System.currentTimeMillis() < deadline) settle()
        check(promise.isSettled()) { "$line: no answer in $waitMillis ms" }
        promise.error?.let { throw Rejection(it.first, it.second) }
        return promise.value
    }

    /** Calls without waiting; returns the pending promise, or what the method returned. */
    fun send(line: String): Any? {
        val target = line.substringBefore(' ').trim()
        val json = JSONArray(line.substringAfter(' ', "[]"))
        val moduleName = target.substringBefore('.')
        val module = modules[moduleName] ?: throw IllegalArgumentException("no module $moduleName")
        val name = target.substringAfter('.')
        if (name == "getConstants") return (module as ReactContextBaseJavaModule).getConstants()
        val method = module.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: throw IllegalArgumentException("no method $target")
        val promise = if (Promise::class.java in method.parameterTypes) PromiseImpl() else null
        val args = method.parameterTypes.mapIndexed { i, type -> if (type == Promise::class.java) promise else convert(json.opt(i), type) }
        val returned = try {
            method.invoke(module, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        return promise ?: returned
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == ReadableArray::class.java -> (value as JSONArray).let { a -> JavaOnlyArray((0 until a.length()).map { convert(a.opt(it), Any::class.java) }) }
        else -> value
    }

    /** Runs what is due on every looper, and starts or stops the services asked for, as a device does. */
    fun settle() {
        for (looper in ShadowLooper.getAllLoopers()) {
            try { shadowOf(looper).idle() } catch (_: IllegalStateException) {}
        }
        val device = shadowOf(app)
        generateSequence { device.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            controller.get().onStartCommand(intent, 0, 1)
        }
        generateSequence { device.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** React Native's teardown: every module is invalidated. */
    fun teardown() {
        modules.values.forEach { it.invalidate() }
        settle()
    }
}

/** The device's SoundPool decodes each sample it loads and then reports it, on the loading thread. */
@Implements(SoundPool::class)
class ShadowDecodingSoundPool : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int {
        val id = super.load(context, resId, priority)
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) }
        return id
    }
}
