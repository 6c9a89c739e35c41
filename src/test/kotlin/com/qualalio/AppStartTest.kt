/*
 * Drives the launch screen, the device profile and the exit reporter through JsHost as JavaScript
 * calls them, and checks what they report or change on the window. Their state is static and
 * outlives a test, so setUp holds the launch screen again and clears DeviceProfile's cache before
 * building a fresh host. Clearing that cache again mid-test stands for a new process, which must
 * see what earlier calls persisted. Exit reports come from exits fed to the shadow
 * ActivityManager, with hand-built native tombstones and ANR text as their traces.
 */
package com.qualalio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.view.Display
import android.view.WindowManager
import com.google.protobuf.ByteString
import com.google.protobuf.UnknownFieldSet
import com.qualalio.example.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowApplicationExitInfo
import org.robolectric.shadows.ShadowDisplayManager

// AppSplash, DeviceProfile and ExitReporter, called as JavaScript calls them.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var host: JsHost

    @Before
    fun setUp() {
        // SplashModule.keep is static, so a hide() in an earlier test would otherwise leave
        // drawing already released.
        SplashModule.keep = true
        forgetProfile()
        host = JsHost()
    }

    // A new process: DeviceProfile reads RAM and prefs again.
    private fun forgetProfile() =
        DeviceProfile::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(DeviceProfile, null)

    /**
     * With fresh = true the next read recomputes the profile from memory info and prefs instead of
     * returning the cached one.
     */
    private fun constants(fresh: Boolean = false): Map<*, *> {
        if (fresh) forgetProfile()
        return host.call("DeviceProfile.getConstants") as Map<*, *>
    }

    private fun activityManager() = shadowOf(host.app.getSystemService(ActivityManager::class.java))

    @Test
    fun launchScreenStaysUntilHide() {
        val observer = host.launch().get().window.decorView.viewTreeObserver
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means the
        // launch screen is still held and false after hide() means drawing goes ahead.
        assertTrue("drawing held", observer.dispatchOnPreDraw())
        host.call("AppSplash.hide []")
        assertFalse(observer.dispatchOnPreDraw())
    }

    @Test
    fun lowEndFollowsTotalRam() {
        // 3072 shl 20 bytes is 3072 MB, reported back as totalRamMb 3072 and counted low-end; 4096
        // MB is not, so the cut lies between the two.
        activityManager().setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3072L shl 20 })
        assertEquals(listOf(true, true, 3072L), constants().let { listOf(it["ramLowEnd"], it["lowEnd"], it["totalRamMb"]) })
        activityManager().setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20 })
        assertEquals(false, constants(fresh = true)["ramLowEnd"])
    }

    @Test
    fun modeAndSlowFlagPersistAndCapTheFrameRate() {
        activityManager().setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8192L shl 20 })
        // Mode 1 runs at 120 Hz and mode 2 at 60 Hz, so a cap shows up as preferredDisplayModeId
        // 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 320, 470, 120f), Display.Mode(2, 320, 470, 60f))
        host.call("DeviceProfile.setMode [\"lite\"]")
        // Dropping the cache makes the launch read the persisted "lite" mode, and onResume applies
        // the cap from it.
        forgetProfile()
        val window = host.launch().get().window
        assertEquals("capped at launch", 2, window.attributes.preferredDisplayModeId)
        assertEquals(listOf("lite", true), constants().let { listOf(it["mode"], it["lowEnd"]) })

        host.call("DeviceProfile.setMode [\"full\"]")
        // 0 means no preferred mode, so "full" lifts the cap at once on the open window.
        assertEquals(0, window.attributes.preferredDisplayModeId)
        host.call("DeviceProfile.markSlow []")
        // In "full" mode markSlow still persists autoSlow, yet lowEnd stays false with 8192 MB of
        // RAM.
        assertEquals(listOf("full", true, false), constants(fresh = true).let { listOf(it["mode"], it["autoSlow"], it["lowEnd"]) })

        host.call("DeviceProfile.setMode [\"auto\"]")
        assertEquals(false, constants(fresh = true)["autoSlow"])
        host.call("DeviceProfile.markSlow []")
        // Under "auto", markSlow caps the window to the 60 Hz mode straight away, with no
        // relaunch.
        assertEquals(2, window.attributes.preferredDisplayModeId)
        assertEquals(true, constants(fresh = true)["lowEnd"])
    }

    @Test
    fun keepScreenOnSetsTheWindowFlag() {
        val window = host.launch().get().window
        host.call("DeviceProfile.setKeepScreenOn [true]")
        // Infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        host.call("DeviceProfile.setKeepScreenOn [false]")
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun exit(at: Long, reason: Int) = ApplicationExitInfoBuilder.newBuilder()
        .setProcessName("com.qualalio").setTimestamp(at).setReason(reason).build()

    @Test
    fun exitReportCarriesNewExitsJsErrorAndBreadcrumbUntilReported() {
        activityManager().addApplicationExitInfo(exit(1_000, ApplicationExitInfo.REASON_LOW_MEMORY))
        // The argument is the string {"message":"boom"}, escaped once for Kotlin and once for the
        // JSON argument list.
        assertEquals(true, host.call("ExitReporter.recordJsError [\"{\\\"message\\\":\\\"boom\\\"}\"]"))
        host.call("ExitReporter.breadcrumb [\"Lobby\"]")
        var report = host.call("ExitReporter.collect []") as Map<*, *>
        assertEquals(listOf("LOW_MEMORY"), (report["exits"] as List<*>).map { (it as Map<*, *>)["reasonName"] })
        // Numbers reach JavaScript as doubles, so the timestamp 1000 comes back as 1000.0.
        assertEquals(1_000.0, report["newestExitAt"])
        assertEquals("{\"message\":\"boom\"}", report["jsError"])
        assertEquals("Lobby", (report["breadcrumb"] as Map<*, *>)["route"])
        assertEquals(listOf("1.261207.0204", 3646024.0), listOf(report["versionName"], report["versionCode"]))

        // After marking 1000 as reported, only the exit at 2000 is listed and the stored JS error
        // is gone.
        host.call("ExitReporter.markReported [1000]")
        activityManager().addApplicationExitInfo(exit(2_000, ApplicationExitInfo.REASON_CRASH))
        report = host.call("ExitReporter.collect []") as Map<*, *>
        assertEquals(listOf(2_000.0), (report["exits"] as List<*>).map { (it as Map<*, *>)["at"] })
        assertEquals(null, report["jsError"])
    }

    // A protobuf message: Long values are varints, String and ByteString values length-delimited.
    private fun proto(vararg fields: Pair<Int, Any>): ByteString = UnknownFieldSet.newBuilder().apply {
        // mergeField on a number already present adds to its values, so repeated pairs such as two
        // 16s or two 4s become repeated fields.
        for ((n, v) in fields) mergeField(n, UnknownFieldSet.Field.newBuilder().apply {
            // -1L is written as a ten-byte varint and comes back as code -1 in the expected text.
            if (v is Long) addVarint(v) else addLengthDelimited(v as? ByteString ?: ByteString.copyFromUtf8(v as String))
        }.build())
    }.build().toByteString()

    @Test
    fun nativeCrashTraceIsTheCrashingThreadsBacktraceAndAnrTraceStartsAtMain() {
        // The libc frame carries a function name and offset, so its line ends in (abort+164); the
        // game frame has none and ends at its path.
        val libc = proto(1 to 0x4f3a4L, 4 to "abort", 5 to 164L, 6 to "/system/lib64/libc.so")
        val game = proto(1 to 0x1a2b4L, 6 to "/data/app/lib/arm64/libgame.so")
        // Two thread entries are given; the expected backtrace lists only the frames of the
        // second, whose id matches the top-level value 7, so a trace taken from the other thread
        // would fail.
        val tombstone = proto(6 to 7L, 10 to proto(1 to 6L, 2 to "SIGABRT", 3 to -1L, 4 to "SI_QUEUE"), 14 to "boom",
            16 to proto(1 to 3L, 2 to proto(1 to 3L, 4 to game)), 16 to proto(1 to 7L, 2 to proto(1 to 7L, 4 to libc, 4 to game)))
        val anr = "----- pid 9 -----\n\"Signal Catcher\" daemon\n\"main\" prio=5 tid=1 Blocked\n  at Foo.bar"
        // Each exit's reason code doubles as its timestamp, keeping the two exits apart.
        for ((at, trace) in listOf(ApplicationExitInfo.REASON_CRASH_NATIVE to tombstone.toByteArray(), ApplicationExitInfo.REASON_ANR to anr.toByteArray())) {
            val info = exit(at.toLong(), at)
            Shadow.extract<ShadowApplicationExitInfo>(info).setTraceInputStream(trace.inputStream())
            activityManager().addApplicationExitInfo(info)
        }
        val exits = (host.call("ExitReporter.collect []") as Map<*, *>)["exits"] as List<*>
        val traces = exits.map { it as Map<*, *> }.associate { it["reasonName"] to it["trace"] }
        // Program counters are printed as 16 zero-padded hex digits, e.g. 0x4f3a4 as
        // 000000000004f3a4.
        assertEquals("signal 6 (SIGABRT), code -1 (SI_QUEUE)\nAbort message: 'boom'\nbacktrace:\n" +
            "  #00 pc 000000000004f3a4  /system/lib64/libc.so (abort+164)\n" +
            "  #01 pc 000000000001a2b4  /data/app/lib/arm64/libgame.so\n", traces["CRASH_NATIVE"])
        // The ANR trace drops the header and the Signal Catcher line and begins at the main
        // thread.
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at Foo.bar", traces["ANR"])
    }
}
