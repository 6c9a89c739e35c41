// The app's start: runs a script of JavaScript calls through JsHost, printing what JavaScript
// receives. Not a test: mvn test does not run it. Script lines: `Module.method [json args]`;
// `MainActivity {json extras}` hands the activity an intent, as a notification tap does; `#`
// starts a comment.
package com.qualalio.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.qualalio.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDecodingSoundPool::class])
class ScriptHost {
    @Test
    fun run() {
        val host = JsHost()
        host.onEvent = { name, body -> println("  event $name ${json(body)}") }
        val activity = host.launch()
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                if (line.startsWith("MainActivity ")) {
                    val extras = JSONObject(line.substringAfter(' '))
                    activity.newIntent(Intent(host.app, MainActivity::class.java).apply {
                        extras.keys().forEach { putExtra(it, extras.getString(it)) }
                    })
                    continue
                }
                println("  = ${json(host.call(line))}")
                showNotifications(host)
            } catch (e: Rejection) {
                println("  ! rejected ${e.message}")
            } catch (e: Throwable) {
                println("  ! error ${e.message ?: e}")
            }
        }
        host.teardown()
        showNotifications(host)
        println("teardown: every module invalidated")
    }

    private fun json(value: Any?) = JSONObject.wrap(value).toString()

    private var shown = emptyList<String>()

    // The device's side: notifications that appeared or went with the last call.
    private fun showNotifications(host: JsHost) {
        val now = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.channelId}: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}"
        }
        (now - shown.toSet()).forEach { println("  [device] notification shown on $it") }
        (shown - now.toSet()).forEach { println("  [device] notification removed from $it") }
        shown = now
    }
}

fun main(args: Array<String>) {
    System.setProperty("script", args.firstOrNull() ?: "example/sample.txt")
    val result = JUnitCore.runClasses(ScriptHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
