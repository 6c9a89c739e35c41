// Stand-in for React Native's bridge (not served by any registry here): only what this app calls.
package com.facebook.react.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
    fun putArray(key: String, value: ReadableArray?)
    fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

/** Converts bridge values to plain maps and lists, as they reach JavaScript. */
internal fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    /**
     * plain() leaves an Int as an Int, while JavaScript on the real bridge receives every number
     * as a double.
     */
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun toHashMap() = LinkedHashMap(values.mapValues { plain(it.value) })
}

class JavaOnlyArray(items: List<Any?> = emptyList()) : WritableArray {
    private val values = ArrayList(items)

    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String?
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun toArrayList() = ArrayList(values.map(::plain))
}

object Arguments {
    fun createMap(): WritableMap = JavaOnlyMap()
    fun createArray(): WritableArray = JavaOnlyArray()
    fun fromList(list: List<*>): WritableArray = JavaOnlyArray(list)
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The promise the bridge hands a module: it settles once, and the host waits on it. */
class PromiseImpl : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
        private set
    /** The rejection's code and message; null while resolved or pending. */
    @Volatile var error: Pair<String, String?>? = null
        private set

    override fun resolve(value: Any?) = settle { this.value = plain(value) }
    override fun reject(code: String, message: String?) = settle { error = code to message }
    /**
     * The throwable is dropped here; React Native's promise also passes its stack trace on to
     * JavaScript.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    private fun settle(outcome: () -> Unit) {
        if (isSettled()) return
        outcome()
        settled.countDown()
    }

    fun isSettled() = settled.count == 0L

    fun await(millis: Long) = settled.await(millis, TimeUnit.MILLISECONDS)
}
