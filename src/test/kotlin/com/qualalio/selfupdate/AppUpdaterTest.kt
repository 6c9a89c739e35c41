/*
 * Runs the AppUpdater module against a local HTTP server that serves one fixed 300,000-byte file
 * and can answer a Range request with 206, 200 or a single 416, or stall after 64 KB. The module
 * writes into the updates folder of the app's files directory, where writePartial plants a
 * 100,000-byte partial under the name the module resumes from. Tests read ranges to tell how many
 * requests a download made and whether it resumed.
 */
package com.qualalio.selfupdate

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.PromiseImpl
import com.qualalio.example.JsHost
import com.qualalio.example.Rejection
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * Seeded, so each run gets the same bytes and so the same hash and file name.
     */
    private val apk = Random(7).nextBytes(300_000)
    /**
     * Lowercase hex of the SHA-256, 64 characters; its first 16 go into the downloaded file's
     * name.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var host: JsHost
    private lateinit var server: HttpServer
    private lateinit var dir: File

    /** The Range header of each request the server got. */
    private val ranges: MutableList<String?> = Collections.synchronizedList(ArrayList())
    /** How the server answers a Range request: 206, 200 (ignores it) or 416 (once). */
    @Volatile private var rangeAnswer = 206
    /** While set, the server sends the first 64 KB and then waits for it. */
    @Volatile private var stall: CountDownLatch? = null

    @Before
    fun setUp() {
        host = JsHost()
        dir = File(host.app.filesDir, "updates")
        // Port 0 lets the system pick a free port, which download() reads back from
        // server.address.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/app.apk") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // A header "bytes=100000-" gives from = 100000; no header gives 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            val code = if (range == null) 200 else rangeAnswer
            // Going back to 206 makes 416 a one-time answer, so the module's next request, sent
            // without Range, gets the whole file.
            if (code == 416) rangeAnswer = 206
            // A length of -1 sends no body; a 206 from 100000 declares 300000 - 100000 = 200000
            // bytes.
            exchange.sendResponseHeaders(code, if (code == 416) -1 else (apk.size - if (code == 206) from else 0).toLong())
            exchange.responseBody.use { out ->
                val part = if (code == 206) apk.copyOfRange(from, apk.size) else if (code == 200) apk else ByteArray(0)
                // The first 64 KB is flushed so the module can report progress, then the handler
                // waits up to 10 seconds on the latch.
                stall?.let { out.write(part, 0, 65_536); out.flush(); it.await(10, TimeUnit.SECONDS) }
                out.write(part, if (stall != null) 65_536 else 0, if (stall != null) part.size - 65_536 else part.size)
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Lets a handler still waiting on the latch finish instead of holding its thread for the
        // full 10 seconds.
        stall?.countDown()
        server.stop(0)
    }

    private fun download(hash: String = sha) = "AppUpdater.download [\"http://127.0.0.1:${server.address.port}/app.apk\", \"$hash\", ${apk.size}]"

    private fun rejection(line: String) = assertThrows(Rejection::class.java) { host.call(line) }.code

    private fun writePartial() {
        dir.mkdirs()
        // The first 100,000 bytes under the partial name; a resuming request then asks for
        // bytes=100000-.
        File(dir, "lokal101-${sha.take(16)}.apk.part").writeBytes(apk.copyOf(100_000))
    }

    @Test
    fun downloadVerifiesReportsProgressAndReusesTheFile() {
        val path = host.call(download()) as String
        assertEquals(File(dir, "lokal101-${sha.take(16)}.apk").path, path)
        assertArrayEquals(apk, File(path).readBytes())
        val progress = host.events.filter { it.first == "AppUpdaterProgress" }.map { it.second as Map<*, *> }
        assertEquals(mapOf("received" to apk.size.toDouble(), "total" to apk.size.toDouble()), progress.last())
        // The second download is served from the finished file: ranges still holds only the first
        // request, which had no Range.
        assertEquals(path, host.call(download()))
        assertEquals(listOf(null), ranges)
    }

    @Test
    fun partialResumesOrRestartsAsTheServerAnswersRange() {
        for (answer in listOf(206, 200, 416)) {
            host.call("AppUpdater.cleanup []")
            writePartial()
            rangeAnswer = answer
            ranges.clear()
            assertArrayEquals(apk, File(host.call(download()) as String).readBytes())
            // 206 resumes with one request; 200 ignores the range and the whole body is taken; 416
            // is followed by a second request without Range.
            assertEquals(if (answer == 416) listOf("bytes=100000-", null) else listOf("bytes=100000-"), ranges)
        }
    }

    @Test
    fun badChecksumDropsThePartialAndAMalformedOneIsRefused() {
        assertEquals("E_CHECKSUM", rejection(download("0".repeat(64))))
        // The wrong hash leaves nothing behind in the folder, not even the partial.
        assertEquals(listOf<String>(), dir.list()!!.toList())
        assertEquals("E_CHECKSUM", rejection(download("not-a-sha")))
        // The malformed hash is refused before any request: the only one counted is the first
        // download's.
        assertEquals(1, ranges.size)
    }

    @Test
    fun runningDownloadRefusesASecondAndCleanupUntilCancelled() {
        stall = CountDownLatch(1)
        val running = host.send(download()) as PromiseImpl
        // The first event shows the download has begun and is now held at the stall.
        while (host.events.isEmpty()) Thread.sleep(10)
        assertEquals("E_BUSY", rejection(download()))
        assertEquals(false, host.call("AppUpdater.cleanup []"))
        // The JVM's HttpURLConnection drains the body on disconnect, so cancel() returns only once
        // the rest is sent; it raises its flag first, which the worker sees at the next chunk.
        val cancel = thread { host.send("AppUpdater.cancel []") }
        // Reads the module's private flag by reflection, so the stalled server is released only
        // once cancel has raised it.
        val flag = AppUpdaterModule::class.java.getDeclaredField("cancelled").apply { isAccessible = true }
        while (flag.get(host.modules["AppUpdater"]) != true) Thread.sleep(5)
        stall!!.countDown()
        cancel.join()
        assertTrue(running.await(10_000))
        assertEquals("E_CANCELLED", running.error?.first)
    }

    @Test
    fun installOpensOnlyOwnUpdatesWithPermission() {
        // A path outside the module's updates folder is refused.
        assertEquals("E_FILE", rejection("AppUpdater.install [\"/etc/hosts\"]"))
        val path = host.call(download()) as String
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("E_PERMISSION", rejection("AppUpdater.install [\"$path\"]"))
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, host.call("AppUpdater.install [\"$path\"]"))
        val view = shadowOf(host.app).nextStartedActivity
        // The file goes out as a content URI under authority com.qualalio.selfupdate.files, path
        // updates/<name>, with read permission granted.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.qualalio.selfupdate.files/updates/lokal101-${sha.take(16)}.apk",
            "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(view.action, view.dataString, view.type, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // cleanup removes the updates folder itself, not just the files in it.
        assertEquals(true, host.call("AppUpdater.cleanup []"))
        assertFalse(dir.exists())
    }

    @Test
    fun infoInstallPermissionAndItsSettings() {
        val info = host.call("AppUpdater.getInfo []") as Map<*, *>
        // Numbers come back as doubles, the way JavaScript gets them.
        assertEquals(listOf(3646024.0, "1.261207.0204"), listOf(info["versionCode"], info["versionName"]))
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, host.call("AppUpdater.canInstall []"))
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, host.call("AppUpdater.canInstall []"))
        assertEquals(true, host.call("AppUpdater.openInstallSettings []"))
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.qualalio"), listOf(opened.action, opened.dataString))
    }
}
