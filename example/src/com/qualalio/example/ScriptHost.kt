// The app's start: runs a script of JavaScript calls through JsHost, printing what JavaScript
// receives. Not a test: mvn test does not run it. Script lines: `Module.method [json args]`;
// `#` starts a comment.
package com.qualalio.example

import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDecodingSoundPool::class])
class ScriptHost {
    @Test
    fun run() {
        val host = JsHost()
        host.onEvent = { name, body -> println("  event $name ${json(body)}") }
        host.launch()
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                println("  = ${json(host.call(line))}")
            } catch (e: Rejection) {
                println("  ! rejected ${e.message}")
            } catch (e: Throwable) {
                println("  ! error ${e.message ?: e}")
            }
        }
        host.teardown()
        println("teardown: every module invalidated")
    }

    private fun json(value: Any?) = JSONObject.wrap(value).toString()
}

fun main(args: Array<String>) {
    System.setProperty("script", args.firstOrNull() ?: "example/sample.txt")
    val result = JUnitCore.runClasses(ScriptHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
