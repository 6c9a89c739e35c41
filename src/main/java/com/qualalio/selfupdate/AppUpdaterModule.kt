/*
 * Downloads an update APK, checks it and hands it to the system installer, all exposed to
 * JavaScript as the "AppUpdater" bridge module. JS calls download, which takes the busy guard and
 * runs fetchApk on its own thread; fetchApk prunes the directory, reuses a verified file or calls
 * downloadInto, retrying once after a 416. Progress goes out as events through emit, and cancel()
 * reaches the worker through the volatile cancelled flag and activeConn. A resolved path is then
 * passed to install, which accepts only files inside updatesDir().
 */
package com.qualalio.selfupdate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Self-update downloader.
 *
 * The APK is streamed to the app-private `updates/` directory with HttpURLConnection,
 * which follows redirects on its own.
 *
 * Download reliability:
 *  - sha256-named, resumable `.part` file: an interrupted download resumes via an
 *    HTTP Range request instead of starting over;
 *  - stale / wrong-version APKs are pruned before fetching, and the SHA-256 is
 *    verified before the file is trusted, so a corrupted half-file can never
 *    reach the installer;
 *  - a Range request the server rejects (HTTP 416) drops the partial and the
 *    download restarts clean.
 *
 * Everything here runs off the React thread with its own busy guard.
 */
class AppUpdaterModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "AppUpdater"

    /**
     * Set by downloadInto so that cancel(), called on another thread, can disconnect a blocked
     * read; the worker clears it in its finally block.
     */
    @Volatile
    private var activeConn: HttpURLConnection? = null

    /**
     * Written by cancel() on the bridge thread and polled by the download thread once per chunk;
     * download() resets it before each run.
     */
    @Volatile
    private var cancelled = false

    /**
     * Allows only one download at a time; cleanup() also reads it so it cannot delete a partial
     * that is still being written.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Tearing down the module stops any running download, which then rejects its promise with
     * E_CANCELLED.
     */
    override fun invalidate() {
        cancel()
        super.invalidate()
    }

    // ── metadata ─────────────────────────────────────────────────────

    @ReactMethod
    fun getInfo(promise: Promise) {
        // The version values are fixed constants; only "metered" and "sdk" are read from the
        // device on each call.
        val map = Arguments.createMap()
        map.putDouble("versionCode", 3646024.0)
        map.putString("versionName", "1.261207.0204")
        map.putBoolean("selfUpdate", true)
        map.putBoolean("metered", isMetered())
        map.putInt("sdk", Build.VERSION.SDK_INT)
        promise.resolve(map)
    }

    // ── download ─────────────────────────────────────────────────────

    @ReactMethod
    fun download(url: String, sha256: String, size: Double, promise: Promise) {
        if (!busy.compareAndSet(false, true)) {
            promise.reject("E_BUSY", "İndirme zaten sürüyor")
            return
        }
        cancelled = false
        // Normalised so that SHA_RE and the lowercase hex built from the digest can both be
        // compared against it.
        val expectedHash = sha256.trim().lowercase()
        // A size of zero or below counts as unknown and turns off every size check in fetchApk and
        // downloadInto.
        val expectedSize = size.toLong()
        Thread({
            var path: String? = null
            // The default stays E_CANCELLED, so both a CancelledException and an IOException
            // raised after cancel() reject with this code.
            var code = "E_CANCELLED"
            var message = "Bilinmeyen hata"
            try {
                path = fetchApk(url, expectedHash, expectedSize).absolutePath
            } catch (e: CancelledException) {
                message = "İndirme durduruldu"
            } catch (e: ChecksumException) {
                code = "E_CHECKSUM"
                message = e.message ?: message
            } catch (e: StorageException) {
                code = "E_STORAGE"
                message = e.message ?: message
            } catch (e: IOException) {
                // A connection dropped by cancel() surfaces as an IOException too.
                if (!cancelled) code = "E_NETWORK"
                message = e.message ?: "Bağlantı hatası"
            } catch (e: Exception) {
                code = "E_UNKNOWN"
                message = e.message ?: e.toString()
            } finally {
                activeConn = null
                busy.set(false)
            }
            // Settled only once the busy flag has been released.
            if (path != null) {
                // Because busy was already cleared in finally, a JS handler may start a new
                // download straight away without getting E_BUSY.
                promise.resolve(path)
            } else {
                promise.reject(code, message)
            }
        }, "lokal-self-update").start()
    }

    /**
     * Only sets the flag and drops the connection; the worker thread settles the download promise
     * itself.
     */
    @ReactMethod
    fun cancel() {
        cancelled = true
        try {
            activeConn?.disconnect()
        } catch (_: Exception) {
        }
    }

    // ── install ──────────────────────────────────────────────────────

    @ReactMethod
    fun canInstall(promise: Promise) {
        promise.resolve(canInstallNow())
    }

    @ReactMethod
    fun openInstallSettings(promise: Promise) {
        // From API 26 onward, install permission is granted per app, so the screen for this
        // package is opened; older versions only have the global security screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        try {
            launch(intent)
            promise.resolve(true)
        } catch (_: ActivityNotFoundException) {
            try {
                // Fall back to the root settings panel.
                launch(Intent(Settings.ACTION_SETTINGS))
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_SETTINGS", "Ayarlar açılamadı", e)
            }
        }
    }

    @ReactMethod
    fun install(path: String, promise: Promise) {
        val file = File(path)
        // Only files this module downloaded into its own updates dir are eligible —
        // a JS bridge caller can't aim the installer at an arbitrary file.
        if (!file.isFile || file.parentFile?.canonicalPath != updatesDir().canonicalPath) {
            promise.reject("E_FILE", "Güncelleme dosyası bulunamadı")
            return
        }
        // On API 26 and later the user must first allow this app to install packages, which
        // openInstallSettings leads them to.
        if (!canInstallNow()) {
            promise.reject("E_PERMISSION", "Kurulum izni verilmemiş")
            return
        }
        try {
            // The authority must match the one registered for SelfUpdateFileProvider; if it does
            // not, getUriForFile throws, and the catch below reports E_INSTALLER.
            val uri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.selfupdate.files",
                file,
            )
            // The read grant lets the installer open the content URI, which points into
            // app-private storage.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            launch(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_INSTALLER", "Kurulum penceresi açılamadı", e)
        }
    }

    // ── cleanup ──────────────────────────────────────────────────────

    @ReactMethod
    fun cleanup(promise: Promise) {
        // Refuse during a download — the partial must survive to be resumed.
        if (busy.get()) {
            promise.resolve(false)
            return
        }
        // deleteRecursively returns true when the directory is already gone and false if any entry
        // could not be removed.
        promise.resolve(updatesDir().deleteRecursively())
    }

    // ── download internals ───────────────────────────────────────────

    private fun fetchApk(url: String, sha: String, expectedSize: Long): File {
        // Checked before the hash is used in a file name, so it can only ever add 16 hex
        // characters to the name.
        if (!SHA_RE.matches(sha)) throw ChecksumException("Sürüm bilgisindeki sha256 geçersiz")
        val dir = updatesDir()
        dir.mkdirs()
        // Naming the file after the hash prefix means a partial from a different release never
        // matches this target and is pruned below.
        val target = File(dir, "lokal101-${sha.take(16)}.apk")
        val part = File(dir, target.name + ".part")

        // Drop everything except the candidate apk + its partial: older versions'
        // APKs must not accumulate in app-private storage.
        dir.listFiles()?.forEach { if (it != target && it != part) it.delete() }

        // A verified APK for this exact sha from an earlier session → reuse, no
        // network at all.
        if (target.isFile) {
            // When expectedSize is 0 or less, the length check is skipped and only the hash
            // decides.
            val sizeOk = expectedSize <= 0 || target.length() == expectedSize
            if (sizeOk && sha256Of(target) == sha) {
                emit(target.length(), target.length())
                return target
            }
            // A target that fails the check is removed, so it is downloaded again and never
            // reused.
            target.delete()
        }

        // Never start a download that obviously can't land (20 MB safety margin).
        val remaining = max(0L, expectedSize - (if (part.isFile) part.length() else 0L))
        if (dir.usableSpace < remaining + SPACE_MARGIN) {
            throw StorageException("Telefonda yeterli boş yer yok")
        }

        // A 416 drops the partial and retries once from zero; a second 416 ends in an IOException,
        // so the loop runs at most twice.
        var attempts = 0
        while (true) {
            try {
                return downloadInto(url, sha, expectedSize, part, target)
            } catch (restart: RangeRestart) {
                part.delete()
                if (++attempts > 1) throw IOException("Sunucu beklenmeyen yanıt verdi")
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadInto(
        url: String,
        sha: String,
        expectedSize: Long,
        part: File,
        target: File,
    ): File {
        val digest = MessageDigest.getInstance("SHA-256")

        var resumeFrom = if (part.isFile) part.length() else 0L
        // Over-long partial: it can't be resumed safely — start clean.
        if (expectedSize in 1 until resumeFrom) {
            part.delete()
            resumeFrom = 0
        }
        // The existing bytes are fed into the digest first, so after appending, the final hash
        // covers the whole file.
        if (resumeFrom > 0) hashInto(digest, part)

        val conn = URL(url).openConnection() as HttpURLConnection
        activeConn = conn
        var appending = false
        var received = resumeFrom
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000 // gap-based, not total download time
            conn.instanceFollowRedirects = true
            // Identity encoding keeps the byte count honest for progress.
            conn.setRequestProperty("Accept-Encoding", "identity")
            // Example: a 30,000-byte partial sends "bytes=30000-", asking for everything after the
            // bytes already on disk.
            if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=$resumeFrom-")

            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> {
                    // A 206 reply to a request that had no Range header is treated as a server
                    // error.
                    if (resumeFrom > 0) appending = true else throw IOException("Sunucu HTTP $code döndü")
                }
                HttpURLConnection.HTTP_OK -> {
                    // Full body (fresh download, or the server ignored the Range
                    // header) — it replaces whatever partial existed.
                    received = 0
                    // The digest had already absorbed the old partial; appending stays false, so
                    // the stream below truncates the file and the body starts over.
                    if (resumeFrom > 0) digest.reset()
                }
                416 -> throw RangeRestart()
                else -> throw IOException("Sunucu HTTP $code döndü")
            }

            val contentLength = conn.contentLengthLong
            // Example: resuming at 30 MB with a 20 MB Content-Length gives a total of 50 MB; when
            // the header is missing (-1), expectedSize is used and may be 0.
            val total = if (contentLength > 0) received + contentLength else expectedSize
            var lastProgressAt = 0L
            emit(received, total)

            FileOutputStream(part, appending).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // If the socket is blocked in read, cancel()'s disconnect turns it into an
                        // IOException instead, and download() maps that to E_CANCELLED.
                        if (cancelled) throw CancelledException()
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        digest.update(buf, 0, read)
                        received += read
                        val now = SystemClock.uptimeMillis()
                        // With uptime starting at 0 for lastProgressAt, the first chunk always
                        // emits, and after that at most one event is sent every PROGRESS_EVERY_MS.
                        if (now - lastProgressAt >= PROGRESS_EVERY_MS) {
                            lastProgressAt = now
                            emit(received, total)
                        }
                    }
                }
                out.flush()
            }
            emit(received, total)
        } finally {
            conn.disconnect()
        }

        // A cancel that arrives after the last read is still honoured before anything is verified
        // or renamed.
        if (cancelled) throw CancelledException()
        if (expectedSize > 0 && part.length() != expectedSize) {
            // A short partial is kept for resuming; an over-long one can never match.
            if (part.length() > expectedSize) part.delete()
            throw IOException("İndirme yarım kaldı")
        }
        // The part is deleted on a hash mismatch, so the next attempt starts clean instead of
        // resuming bad bytes.
        if (digest.digest().joinToString("") { "%02x".format(it) } != sha) {
            part.delete()
            throw ChecksumException("İndirilen dosya doğrulanamadı")
        }
        // The partial and the target share one directory, so this is a plain rename and no copy is
        // made.
        if (!part.renameTo(target)) throw IOException("Güncelleme dosyası taşınamadı")
        return target
    }

    /**
     * Streams the file in 64 KB chunks into a digest the caller provides; it never resets the
     * digest, which lets downloadInto continue the hash afterwards.
     */
    private fun hashInto(digest: MessageDigest, file: File) {
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
    }

    /**
     * Gives lowercase hex, the same format as the normalised expected hash.
     */
    private fun sha256Of(file: File) = MessageDigest.getInstance("SHA-256").run {
        hashInto(this, file)
        digest().joinToString("") { "%02x".format(it) }
    }

    // ── helpers ──────────────────────────────────────────────────────

    private fun updatesDir(): File = File(ctx.filesDir, DIR)

    /**
     * Before API 26 there is no per-app install permission to check, so this is always true there.
     */
    private fun canInstallNow(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    private fun isMetered(): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.isActiveNetworkMetered
    } catch (_: Exception) {
        // When unknown, assume the connection is metered.
        true
    }

    /**
     * Without a foreground activity, starting from the application context needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun launch(intent: Intent) {
        val activity = ctx.currentActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Sends nothing when no React instance is active, and swallows errors so progress reporting
     * can never abort a download.
     */
    private fun emit(received: Long, total: Long) {
        try {
            if (ctx.hasActiveReactInstance()) {
                val map = Arguments.createMap()
                map.putDouble("received", received.toDouble())
                map.putDouble("total", total.toDouble())
                ctx.emitDeviceEvent(EVENT_PROGRESS, map)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Private signal types that let download() map each failure to its own promise code;
     * RangeRestart is caught only by fetchApk's retry loop.
     */
    private class CancelledException : Exception()
    private class RangeRestart : Exception()
    private class ChecksumException(message: String) : Exception(message)
    private class StorageException(message: String) : Exception(message)

    private companion object {
        private const val DIR = "updates"
        private const val EVENT_PROGRESS = "AppUpdaterProgress"
        /**
         * Keeps progress events at five per second or fewer during the read loop.
         */
        private const val PROGRESS_EVERY_MS = 200L

        /** Free space kept un-spent after the download lands (20 MB). */
        private const val SPACE_MARGIN = 20L * 1024 * 1024

        /**
         * Regex.matches must match the whole string, so this accepts exactly 64 lowercase hex
         * characters.
         */
        private val SHA_RE = Regex("[0-9a-f]{64}")
    }
}
