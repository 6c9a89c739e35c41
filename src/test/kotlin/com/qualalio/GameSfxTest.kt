/*
 * Calls GameSfx through JsHost and reads the module's private fields by reflection to see its
 * sound pool, music track and fade state. Samples are decoded through ShadowDecodingSoundPool,
 * which reports each load on the loading thread, that is the module's audio looper. Fades are
 * stepped by hand: each tick advances the main looper 40 ms and then runs the audio looper, so a
 * count of ticks stands for elapsed time. Every test ends with JsHost.teardown so the pool, track
 * and writer thread are released.
 */
package com.qualalio

import android.media.AudioManager
import android.media.AudioTrack
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import com.qualalio.example.JsHost
import com.qualalio.example.ShadowDecodingSoundPool
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Without this shadow no load would report as decoded, and no cue would ever play.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDecodingSoundPool::class])
class GameSfxTest {
    private lateinit var host: JsHost

    @Before
    fun setUp() {
        host = JsHost()
    }

    @After
    fun tearDown() = host.teardown()

    /**
     * Reads a private field of the GameSfx instance that JsHost created.
     */
    private fun field(name: String): Any? =
        GameSfxModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(host.modules["GameSfx"])

    /**
     * Loads and playback run on the looper behind the module's audio handler, not on the main
     * looper.
     */
    private fun audioLooper() = (field("audio") as Handler).looper

    // (volume, rate) of each time the cue's own sample played.
    private fun played(res: Int) =
        shadowOf(field("pool") as SoundPool).getResourcePlaybacks(res).map { listOf(it.leftVolume, it.rate) }

    // Lets the fade's 40 ms ticks run.
    private fun ticks(count: Int) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // Work the main looper's tick posted to the audio thread runs here, in the same step.
        shadowOf(audioLooper()).idle()
    }

    @Test
    fun cuesPlayAtTheirOwnVolumeAndFxIsClamped() {
        host.call("GameSfx.warmup []")
        host.call("GameSfx.play [\"win\"]")
        host.call("GameSfx.play [\"draw\"]")
        host.call("GameSfx.playFx [\"win\", 1.5, 3.0]")
        host.call("GameSfx.playFx [\"draw\", 0.3, 0.1]")
        host.call("GameSfx.play [\"nosuchcue\"]")
        // win plays at 1 volume and rate 1; playFx 1.5, 3.0 is clamped to volume 1 and rate 2.
        assertEquals(listOf(listOf(1f, 1f), listOf(1f, 2f)), played(R.raw.sfx_win))
        // draw's own volume is 0.8; playFx rate 0.1 is raised to 0.5, and an unknown cue adds no
        // playback or error.
        assertEquals(listOf(listOf(0.8f, 1f), listOf(0.3f, 0.5f)), played(R.raw.sfx_draw))
    }

    @Test
    fun onlyTheLatestCueAskedBeforeDecodingPlaysOnceDecoded() {
        // With the audio looper paused, both requests arrive before any sample reports decoded.
        shadowOf(audioLooper()).pause()
        host.send("GameSfx.play [\"draw\"]")
        host.send("GameSfx.playFx [\"okey\", 0.5, 1.5]")
        host.settle()
        assertEquals(listOf<Any>(), played(R.raw.sfx_draw))
        // Once settle runs the loads, only the later request, okey at 0.5 and 1.5, is played.
        assertEquals(listOf(listOf(0.5f, 1.5f)), played(R.raw.sfx_okey))
    }

    @Test
    fun menuMusicStreamsAndFadesUpThenDownToPause() {
        host.call("GameSfx.startMusic [0.6]")
        val track = field("track") as AudioTrack
        assertEquals(listOf(22050, AudioTrack.PLAYSTATE_PLAYING), listOf(track.sampleRate, track.playState))
        // music_menu.wav: 4 s of mono 16-bit samples, streamed by the writer thread.
        assertEquals(4 * 22050, (field("musicPcm") as ShortArray).size)
        assertTrue((field("writer") as Thread).isAlive)
        ticks(25)
        // 25 ticks are 1 s, about halfway up to 0.6.
        assertEquals(0.3f, field("musicVol") as Float, 0.02f)
        ticks(30)
        // By 55 ticks, 2.2 s, the fade has reached 0.6 exactly.
        assertEquals(0.6f, field("musicVol"))

        host.call("GameSfx.stopMusic []")
        ticks(20)
        // After 0.8 s the fade down is still running.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        ticks(10)
        // By 1.2 s the volume reaches 0 and the track is paused, not stopped.
        assertEquals(listOf(0f, AudioTrack.PLAYSTATE_PAUSED), listOf(field("musicVol"), track.playState))
    }

    @Test
    fun menuMusicStaysOffWhileOtherMusicPlays() {
        shadowOf(host.app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        host.call("GameSfx.startMusic [0.6]")
        // No track is created while other music is playing.
        assertNull(field("track"))
    }

    @Test
    fun teardownReleasesPoolAndTrack() {
        host.call("GameSfx.warmup []")
        host.call("GameSfx.startMusic [0.6]")
        val track = field("track") as AudioTrack
        host.teardown()
        // Teardown nulls both fields and releases the track, which leaves it uninitialized.
        assertEquals(listOf(null, null, AudioTrack.STATE_UNINITIALIZED), listOf(field("pool"), field("track"), track.state))
    }
}
