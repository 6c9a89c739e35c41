package com.qualalio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.system.Os
import android.system.OsConstants
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.protobuf.UnknownFieldSet
import java.io.File
import java.util.Locale

/**
 * ExitReporter — captures process-exit evidence for processes that died before any
 * in-process handler ran.
 *
 * Strategy:
 *   - Poll ActivityManager.getHistoricalProcessExitReasons() on the NEXT launch; anything
 *       newer than our last-reported watermark is a recent crash / ANR / low-memory kill,
 *       with the trace stream attached for native crashes and ANRs.
 *   - Heartbeat: the JS layer stamps the current route into SharedPreferences; paired with
 *       live RSS/Debug heap numbers this places a kill at a spot in the user's journey.
 *   - A JS error recorder (recordJsError) writes the last JS exception synchronously so a
 *       native abort right afterwards still leaves it on disk.
 *
 * All reads on ApplicationExitInfo are skipped on API < 30 (exits stay empty).
 */
class ExitReporterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  private data class Mem(val rssKb: Long, val javaKb: Long, val nativeKb: Long)

  private val prefs by lazy { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

  override fun getName() = "ExitReporter"

  // ── exit-capture write — synchronous commit so the value is on disk before a
  //    native abort ─────────────────────────────────────────────────────────────────
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun recordJsError(json: String): Boolean {
    return try {
      // commit() writes to disk before returning, and the blocking method keeps JS waiting until
      // then. The result reports whether the write succeeded. Input is cut to MAX_JS_ERROR chars.
      prefs.edit().putString(KEY_JS_ERROR, json.take(MAX_JS_ERROR)).commit()
    } catch (e: Throwable) {
      false
    }
  }

  // ── heartbeat ───────────────────────────────────────────────────────────────────
  @ReactMethod
  fun breadcrumb(route: String) {
    try {
      val m = memoryNow()
      // apply() writes in the background, so a breadcrumb can be lost if the process dies right
      // away. The route is cut to 80 chars.
      prefs.edit()
        .putString(KEY_ROUTE, route.take(80))
        .putLong(KEY_ROUTE_AT, System.currentTimeMillis())
        .putLong(KEY_RSS_KB, m.rssKb)
        .putLong(KEY_JAVA_KB, m.javaKb)
        .putLong(KEY_NATIVE_KB, m.nativeKb)
        .apply()
    } catch (_: Throwable) { /* best-effort, never affect the app */ }
  }

  // ── collect pending reports ─────────────────────────────────────────────────────
  @ReactMethod
  fun collect(promise: Promise) {
    try {
      val out = Arguments.createMap()
      val reportedAt = prefs.getLong(KEY_REPORTED_AT, 0L)
      // Starts at the watermark, so with no new exits the caller gets the current watermark back
      // and markReported leaves it unchanged.
      var newestExitAt = reportedAt
      val exits = Arguments.createArray()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val list: List<ApplicationExitInfo> =
          am?.getHistoricalProcessExitReasons(ctx.packageName, 0, MAX_EXITS) ?: emptyList()
        for (info in list) {
          // Strictly newer only, so an exit stamped exactly at the watermark is never reported
          // twice. collect never moves the watermark itself; until markReported runs, every call
          // returns the same exits again.
          if (info.timestamp > reportedAt) {
            newestExitAt = maxOf(newestExitAt, info.timestamp)
            exits.pushMap(exitMap(info))
          }
        }
      }
      out.putArray("exits", exits)
      // The bridge maps carry no Long type, so timestamps travel as Double. This is still exact
      // for millisecond epoch values.
      out.putDouble("newestExitAt", newestExitAt.toDouble())

      // Stays in prefs, and is returned on every collect, until markReported removes it.
      out.putString("jsError", prefs.getString(KEY_JS_ERROR, null))

      val bc = Arguments.createMap()
      bc.putString("route", prefs.getString(KEY_ROUTE, null))
      // Keys never written read as 0, and the route reads as null.
      bc.putDouble("at", prefs.getLong(KEY_ROUTE_AT, 0L).toDouble())
      bc.putDouble("rssKb", prefs.getLong(KEY_RSS_KB, 0L).toDouble())
      bc.putDouble("javaKb", prefs.getLong(KEY_JAVA_KB, 0L).toDouble())
      bc.putDouble("nativeKb", prefs.getLong(KEY_NATIVE_KB, 0L).toDouble())
      out.putMap("breadcrumb", bc)

      val now = memoryNow()
      out.putDouble("rssKbNow", now.rssKb.toDouble())
      out.putInt("sdkInt", Build.VERSION.SDK_INT)
      // If this lookup fails, versionName and versionCode are left out, but the promise still
      // resolves.
      try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        out.putString("versionName", pi.versionName)
        out.putDouble(
          "versionCode",
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toDouble()
          else pi.versionCode.toDouble()
        )
      } catch (_: Throwable) { /* non-fatal */ }
      promise.resolve(out)
    } catch (t: Throwable) {
      promise.reject("E_COLLECT", t.message, t)
    }
  }

  // ── advance the dedup watermark and drop the stored JS error ────────────────────
  @ReactMethod
  fun markReported(newestExitAt: Double) {
    try {
      prefs.edit()
        .putLong(KEY_REPORTED_AT, maxOf(prefs.getLong(KEY_REPORTED_AT, 0L), newestExitAt.toLong()))
        .remove(KEY_JS_ERROR)
        .apply()
    } catch (_: Throwable) {}
  }

  // ── serialization ─────────────────────────────────────────────────────────────
  private fun exitMap(info: ApplicationExitInfo): WritableMap {
    val m = Arguments.createMap()
    m.putDouble("at", info.timestamp.toDouble())
    m.putInt("reason", info.reason)
    m.putString("reasonName", reasonName(info.reason))
    m.putInt("status", info.status) // signal number for SIGNALED
    m.putInt("importance", info.importance)
    m.putString("importanceName", importanceName(info.importance))
    m.putDouble("pssKb", info.pss.toDouble())
    m.putDouble("rssKb", info.rss.toDouble())
    m.putString("description", info.description?.take(300))
    m.putString("process", info.processName)
    // Native crash or ANR: attach the trace stream (see readTrace).
    if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
      info.reason == ApplicationExitInfo.REASON_ANR
    ) {
      m.putString("trace", readTrace(info))
    }
    return m
  }

  private fun readTrace(info: ApplicationExitInfo): String? {
    // A trace can be large; keep only from the main thread on (of a tombstone, the crashing
    // thread) + size-trim.
    return try {
      info.getTraceInputStream()?.use { stream ->
        // A native crash's trace is a binary tombstone protobuf, not text.
        if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
          return tombstoneText(UnknownFieldSet.parseFrom(stream.readBytes())).take(MAX_TRACE)
        }
        val text = String(stream.readBytes(), Charsets.UTF_8)
        // keep from the main thread block onward if recognisable, else raw head
        val mainIdx = text.indexOf("\"main\"")
        val picked = if (mainIdx >= 0) text.substring(mainIdx) else text
        picked.take(MAX_TRACE)
      }
    } catch (_: Throwable) { null }
  }

  /**
   * The crashing thread of a tombstone (debuggerd's tombstone.proto) in the text tombstone's form.
   * Fields read: tid 6, signal_info 10 (number 1, name 2, code 3, code_name 4), abort_message 14,
   * threads 16 (map entry: key 1 = tid, value 2 = Thread: current_backtrace 4 = BacktraceFrame:
   * rel_pc 1, function_name 4, function_offset 5, file_name 6).
   */
  private fun tombstoneText(tombstone: UnknownFieldSet): String {
    val signal = tombstone.messages(10).firstOrNull() ?: UnknownFieldSet.getDefaultInstance()
    val tid = tombstone.varint(6)
    val crashed = tombstone.messages(16).firstOrNull { it.varint(1) == tid }?.messages(2)?.firstOrNull()
    val out = StringBuilder()
    out.append("signal ${signal.varint(1).toInt()} (${signal.text(2).orEmpty()}), ")
      .append("code ${signal.varint(3).toInt()} (${signal.text(4).orEmpty()})\n")
    tombstone.text(14)?.let { out.append("Abort message: '$it'\n") }
    out.append("backtrace:\n")
    crashed?.messages(4)?.forEachIndexed { i, frame ->
      out.append(String.format(Locale.US, "  #%02d pc %016x  %s", i, frame.varint(1), frame.text(6).orEmpty()))
      frame.text(4)?.let { out.append(" ($it+${frame.varint(5)})") }
      out.append('\n')
    }
    return out.toString()
  }

  private fun UnknownFieldSet.varint(n: Int) = getField(n).varintList.lastOrNull() ?: 0L
  private fun UnknownFieldSet.text(n: Int) = getField(n).lengthDelimitedList.lastOrNull()?.toStringUtf8()
  private fun UnknownFieldSet.messages(n: Int) = getField(n).lengthDelimitedList.map { UnknownFieldSet.parseFrom(it) }

  // ── memory snapshot (never throws) ───────────────────────────────────────────
  private fun memoryNow(): Mem {
    val rt = Runtime.getRuntime()
    // Java heap actually in use, in KB: total minus free.
    val javaKb = (rt.totalMemory() - rt.freeMemory()) / 1024
    val nativeKb = Debug.getNativeHeapAllocatedSize() / 1024
    var rssKb = 0L
    try {
      // Second field of /proc/self/statm is the resident page count — cheapest RSS without JNI.
      val statm = File("/proc/self/statm").readText().trim().split(" ").getOrNull(1)
      val pages = statm?.toLongOrNull() ?: 0L
      // Pages times KB per page. For example, a 4096-byte page is 4 KB, so 50000 resident pages
      // give 200000 KB. An unreadable or malformed statm leaves 0.
      rssKb = pages * (Os.sysconf(OsConstants._SC_PAGESIZE) / 1024)
    } catch (_: Throwable) { /* non-fatal */ }
    return Mem(rssKb, javaKb, nativeKb)
  }

  private fun reasonName(r: Int) = when (r) {
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    else -> "UNKNOWN_$r"
  }

  /**
   * Lower importance values mean more important. The checks run in ascending order and the first
   * match wins, and anything above the cached threshold is "gone".
   */
  private fun importanceName(i: Int) = when {
    i <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
    i <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
    i <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
    i <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
    else -> "gone"
  }

  companion object {
    private const val PREFS = "okey_exit"
    private const val KEY_REPORTED_AT = "reported_at"
    private const val KEY_ROUTE = "route"
    private const val KEY_ROUTE_AT = "route_at"
    private const val KEY_RSS_KB = "rss_kb"
    private const val KEY_JAVA_KB = "java_kb"
    private const val KEY_NATIVE_KB = "native_kb"
    private const val KEY_JS_ERROR = "js_error"
    private const val MAX_EXITS = 8
    private const val MAX_TRACE = 6000
    private const val MAX_JS_ERROR = 6000
  }
}
