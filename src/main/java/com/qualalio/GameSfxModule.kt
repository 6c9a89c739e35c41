/*
 * Plays named sound-effect cues and a looping menu music track for JavaScript callers through a
 * React Native module. Every exposed method posts its work to one background handler thread, so
 * the sample pool, the name and id maps, the queued request and the music state are all changed
 * there in call order. Samples load on the first request; a cue whose sample is still loading is
 * held as the single latest request and played when its load completes. Music is parsed once from
 * a bundled WAV into 16-bit PCM, fed to a streaming AudioTrack by its own writer thread, and faded
 * by a runnable that reposts itself on the handler.
 */
package com.qualalio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Game SFX (native SoundPool) + streamed background music.
// JS asks for a cue by short name; a missing cue is a silent no-op.
class GameSfxModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Started at construction; its looper backs the handler that runs every posted task one at a
     * time.
     */
    private val worker = HandlerThread("game-sfx").also { it.start() }
    private val audio = Handler(worker.looper)
    /**
     * Null until the first ensureLoaded and again after invalidate, which is how ensureLoaded
     * knows to rebuild.
     */
    private var pool: SoundPool? = null
    /**
     * Holds only nonzero sample ids, so a resource that failed to load leaves its name absent and
     * later requests for it never play.
     */
    private val ids = HashMap<String, Int>()
    /**
     * Filled from the load-complete callback, and only for status 0, so a failed decode is never
     * played.
     */
    private val ready = HashSet<Int>() // loaded sample ids

    // If a cue fires before its sample finishes decoding, queue the latest request and play
    // it on load-complete instead of dropping it.
    private var queued: String? = null
    /**
     * -1 means no override, so fire falls back to the per-name default volume.
     */
    private var queuedVolume = -1f
    private var queuedRate = 1f

    /**
     * Idempotent: the pool check makes repeat calls return at once, so every play path can call it
     * first.
     */
    private fun ensureLoaded() {
        if (pool != null) return
        pool = SoundPool.Builder()
            .setMaxStreams(14)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
            .also { p ->
                p.setOnLoadCompleteListener { _, sid, status ->
                    if (status == 0) ready.add(sid)
                    val q = queued
                    // Fires only when the load that just finished belongs to the held cue; other
                    // loads leave it waiting. A newer request overwrites it, so older ones are
                    // dropped.
                    if (q != null && ids[q] == sid && status == 0) {
                        queued = null
                        fire(q, sid, queuedVolume, queuedRate)
                    }
                }
            }
        load("draw", R.raw.sfx_draw)
        load("discard", R.raw.sfx_discard)
        load("open", R.raw.sfx_open)
        load("okey", R.raw.sfx_okey)
        load("countdown", R.raw.sfx_countdown)
        load("countdownFinal", R.raw.sfx_countdown_final)
        load("start", R.raw.sfx_start)
        load("win", R.raw.sfx_win)
        load("lose", R.raw.sfx_lose)
        load("shuffle", R.raw.sfx_shuffle)
        load("join", R.raw.sfx_join)
        load("ready", R.raw.sfx_ready)
        // Variant sets are registered as name0, name1, ...
        listOf(R.raw.sfx_card_slide_0, R.raw.sfx_card_slide_1, R.raw.sfx_card_slide_2, R.raw.sfx_card_slide_3, R.raw.sfx_card_slide_4).forEachIndexed { i, r -> load("cardSlide$i", r) }
        listOf(R.raw.sfx_card_place_0, R.raw.sfx_card_place_1, R.raw.sfx_card_place_2, R.raw.sfx_card_place_3, R.raw.sfx_card_place_4).forEachIndexed { i, r -> load("cardPlace$i", r) }
        listOf(R.raw.sfx_card_flip_0, R.raw.sfx_card_flip_1, R.raw.sfx_card_flip_2).forEachIndexed { i, r -> load("cardFlip$i", r) }
        listOf(R.raw.sfx_card_collect_0, R.raw.sfx_card_collect_1, R.raw.sfx_card_collect_2).forEachIndexed { i, r -> load("cardCollect$i", r) }
        load("cardShuffle", R.raw.sfx_card_shuffle)
        load("cardStart", R.raw.sfx_card_start)
        load("pisti", R.raw.sfx_pisti)
        load("cardSkip", R.raw.sfx_card_skip)
        load("cardReverse", R.raw.sfx_card_reverse)
        load("cardPlus", R.raw.sfx_card_plus)
        load("cardWild", R.raw.sfx_card_wild)
        load("night", R.raw.sfx_night)
        load("day", R.raw.sfx_day)
        load("gavel", R.raw.sfx_gavel)
        load("reveal", R.raw.sfx_reveal)
        load("toll", R.raw.sfx_toll)
        load("ding", R.raw.sfx_ding)
        load("startChime", R.raw.sfx_start_chime)
        listOf(R.raw.kn_tile_click_0, R.raw.kn_tile_click_1, R.raw.kn_tile_click_2,
            R.raw.kn_tile_click_3, R.raw.kn_tile_click_4).forEachIndexed { i, r -> load("click$i", r) }
        listOf(R.raw.kn_tile_wood_0, R.raw.kn_tile_wood_1, R.raw.kn_tile_wood_2,
            R.raw.kn_tile_wood_3, R.raw.kn_tile_wood_4).forEachIndexed { i, r -> load("wood$i", r) }
        listOf(R.raw.kn_tile_table_0, R.raw.kn_tile_table_1, R.raw.kn_tile_table_2,
            R.raw.kn_tile_table_3, R.raw.kn_tile_table_4).forEachIndexed { i, r -> load("table$i", r) }
        load("coin", R.raw.ui_coin)
        load("coins", R.raw.ui_coins)
        load("reward", R.raw.ui_reward)
        load("gift", R.raw.ui_gift)
        load("celebrate", R.raw.ui_celebrate)
        load("notify", R.raw.ui_notify)
        load("whoosh", R.raw.ui_whoosh)
        load("swipe", R.raw.ui_swipe)
        load("pop", R.raw.ui_pop)
        load("tap", R.raw.ui_tap)
        load("tick", R.raw.ui_tick)
        load("error", R.raw.ui_error)
        load("ob1", R.raw.ui_ob1)
        load("ob2", R.raw.ui_ob2)
        load("ob3", R.raw.ui_ob3)
        load("ob4", R.raw.ui_ob4)
    }

    /**
     * SoundPool.load returns 0 on failure, which is why such ids are not stored.
     */
    private fun load(name: String, res: Int) {
        pool?.load(reactContext, res, 1)?.let { if (it != 0) ids[name] = it }
    }

    /**
     * An override wins after clamping, so 1.4 plays at 1.0; with -1, "okey" plays at 0.9, the
     * listed start, countdown, win and lose cues at 1.0, and any other cue, e.g. "tap", at 0.8.
     */
    private fun fire(name: String, id: Int, customVolume: Float = -1f, rate: Float = 1f) {
        val vol = when {
            customVolume >= 0f -> customVolume.coerceIn(0f, 1f)
            name == "win" -> 1f
            name == "lose" -> 1f
            name == "startChime" || name == "cardStart" || name == "start" -> 1f
            name == "countdownFinal" -> 1f
            name == "countdown" -> 1f
            name == "okey" -> 0.9f
            else -> 0.8f
        }
        // Priority 1 and loop 0 play the sample once; rate is clamped, so 3.0 plays at 2.0 and 0.2
        // at 0.5.
        pool?.play(id, vol, vol, 1, 0, rate.coerceIn(0.5f, 2.0f))
    }

    override fun getName() = "GameSfx"

    @ReactMethod
    fun warmup() {
        // Lets JS start decoding early so the first real cue is less likely to be queued.
        audio.post { ensureLoaded() }
    }

    @ReactMethod
    fun play(name: String) {
        audio.post {
            ensureLoaded()
            val sid = ids[name]
            // An unknown name or a sample still decoding takes the queue slot with default volume
            // and rate.
            if (sid != null && ready.contains(sid)) fire(name, sid)
            else { queued = name; queuedVolume = -1f; queuedRate = 1f }
        }
    }

    // Parameterised one-shot: overrides volume (0..1) and playback rate (0.5..2.0, >1 = faster/
    // higher) for a specific instance without renaming the cue.
    @ReactMethod
    fun playFx(name: String, volume: Double, rate: Double) {
        audio.post {
            ensureLoaded()
            val sid = ids[name]
            // The Double volume and rate reach fire as floats and are clamped there.
            if (sid != null && ready.contains(sid)) fire(name, sid, volume.toFloat(), rate.toFloat())
            else { queued = name; queuedVolume = volume.toFloat(); queuedRate = rate.toFloat() }
        }
    }

    // ── Background music (main menu) ─────────────────────────────────────────
    // The bundled WAV is parsed to PCM once and streamed in a loop to an AudioTrack.

    private var track: AudioTrack? = null
    private var writer: Thread? = null
    /**
     * Volatile because the writer thread reads it while the handler thread sets it.
     */
    @Volatile private var musicAlive = false
    /**
     * Fade goal; musicVol is the level currently set on the track and steps toward it.
     */
    private var musicTarget = 0f
    private var musicVol = 0f
    /**
     * Used as is when the WAV has no fmt chunk.
     */
    private var musicRate = 22050
    private var musicPcm: ShortArray? = null

    /**
     * Skips the 12-byte RIFF header and walks the chunks, taking the rate from fmt and the samples
     * from data. A read failure, an exception, or no data chunk gives null, which is not cached,
     * so the next call retries.
     */
    private fun loadMusic(): ShortArray? {
        musicPcm?.let { return it }
        val bytes = try { reactContext.resources.openRawResource(R.raw.music_menu).use { it.readBytes() } }
        catch (_: Throwable) { return null }
        return try {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            var pcm: ShortArray? = null
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = buf.getInt(pos + 4)
                // The sample rate sits 4 bytes into the fmt body, after format and channel count.
                if (id == "fmt ") musicRate = buf.getInt(pos + 12)
                if (id == "data") {
                    val dataPos = pos + 8
                    // Clamps to the bytes actually present: a declared size of 1000 with 900 bytes
                    // left reads 900 bytes, 450 samples.
                    val len = minOf(size, bytes.size - dataPos)
                    pcm = ShortArray(len / 2)
                    // A trailing odd byte is dropped; 901 bytes give 450 samples.
                    ByteBuffer.wrap(bytes, dataPos, len / 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(pcm)
                    break
                }
                // Chunks are padded to even length, so a 17-byte chunk advances 8 + 17 + 1 = 26.
                pos += 8 + size + (size and 1)
            }
            musicPcm = pcm
            pcm
        } catch (_: Throwable) { null }
    }

    private fun ensureTrack(): AudioTrack? {
        track?.let { return it }
        val pcm = loadMusic() ?: return null
        // The buffer is the larger of four minimum buffers and musicRate bytes; with a minimum of
        // 2048 at 22050 Hz that is 22050 bytes, about half a second of mono 16-bit audio.
        val min = AudioTrack.getMinBufferSize(musicRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(musicRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(min * 4, musicRate))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Throwable) { return null }
        // Starts silent so fadeTick ramps it up instead of jumping to full volume.
        t.setVolume(0f)
        musicVol = 0f
        track = t
        musicAlive = true
        // Writes blocks of up to 4096 samples and wraps to the start for a seamless loop; it ends
        // when musicAlive clears or a write throws or returns a negative count.
        writer = Thread {
            var i = 0
            while (musicAlive) {
                // With 10000 samples and i at 8192, 1808 are written, i reaches 10000 and wraps to
                // 0.
                val toWrite = minOf(4096, pcm.size - i)
                val n = try { t.write(pcm, i, toWrite) } catch (_: Throwable) { break }
                if (n < 0) break
                i += n
                if (i >= pcm.size) i = 0
            }
        }.apply { name = "menu-music"; isDaemon = true; start() }
        return t
    }

    // Smoothly ramp the track volume toward musicTarget on the audio handler thread.
    private val fadeTick = object : Runnable {
        override fun run() {
            val t = track ?: return
            musicVol = when {
                musicVol < musicTarget -> minOf(musicTarget, musicVol + 0.012f)
                else -> maxOf(musicTarget, musicVol - 0.022f)
            }
            t.setVolume(musicVol)
            // The clamp makes musicVol land exactly on the target, which ends the chain; reaching
            // zero pauses a playing track.
            if (musicVol != musicTarget) audio.postDelayed(this, 40)
            else if (musicTarget == 0f && t.playState == AudioTrack.PLAYSTATE_PLAYING) t.pause()
        }
    }

    @ReactMethod
    fun startMusic(volume: Double) {
        audio.post {
            musicTarget = volume.toFloat().coerceIn(0f, 1f)
            // When our track is already playing the music check is skipped, so a second call just
            // retargets the volume.
            val already = track?.playState == AudioTrack.PLAYSTATE_PLAYING
            // Don't start the menu track on top of music that is already playing.
            if (!already) {
                val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Bails out before creating or playing the track, though musicTarget has already
                // been updated.
                if (am?.isMusicActive == true) return@post
            }
            val t = ensureTrack() ?: return@post
            if (!already) t.play()
            // Removing first keeps only one fade chain running, so steps are not applied twice per
            // tick.
            audio.removeCallbacks(fadeTick)
            audio.post(fadeTick)
        }
    }

    @ReactMethod
    fun stopMusic() {
        audio.post {
            musicTarget = 0f
            // Without a track there is nothing to fade or pause.
            if (track == null) return@post
            audio.removeCallbacks(fadeTick)
            audio.post(fadeTick) // fade down, then fadeTick pauses the track
        }
    }

    private fun releaseMusic() {
        // Ends the writer loop at its next check; the thread is not joined.
        musicAlive = false
        audio.removeCallbacks(fadeTick)
        track?.let { t ->
            try { t.pause(); t.flush(); t.stop() } catch (_: Throwable) {}
            t.release()
        }
        track = null
        writer = null
    }

    override fun invalidate() {
        // Teardown runs on the handler thread after earlier posted tasks; quitSafely then lets
        // pending tasks finish before the looper stops.
        audio.post {
            releaseMusic()
            pool?.release()
            pool = null
            ids.clear()
            ready.clear()
            worker.quitSafely()
        }
        // Runs immediately on the calling thread, possibly before the posted teardown.
        super.invalidate()
    }
}
