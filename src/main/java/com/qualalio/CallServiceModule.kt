/*
 * Exposes call-related device controls to React Native JavaScript as "CallService": a foreground
 * service, incoming ringing with vibration, outgoing ringback tones, screen and lock-screen flags,
 * and a proximity wake lock. The ringtone, tone generator and wake lock fields are read and
 * written only inside runnables posted to the main-looper handler, so calls arriving from the
 * bridge thread run one after another there. ringStart arms a 70-second timeout that ends in
 * ringStop, and ringbackStart starts a self-reposting loop that only ringbackStop removes.
 * invalidate tears all three down, and the companion holds a one-shot launch action and creates
 * the notification channels.
 */
package com.qualalio

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallServiceModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this string, so changing it breaks the JS side.
     */
    override fun getName(): String = "CallService"

    @ReactMethod
    fun start(title: String, text: String, video: Boolean) {
        val app = reactContext.applicationContext
        // The title, text and video flag travel to the service only as intent extras under these
        // keys.
        val intent = Intent(app, CallForegroundService::class.java)
            .putExtra("title", title)
            .putExtra("text", text)
            .putExtra("video", video)
        try {
            // ContextCompat chooses startForegroundService or startService by API level; any
            // throwable, such as a refused background start, is swallowed and JS gets no signal.
            ContextCompat.startForegroundService(app, intent)
        } catch (_: Throwable) {}
    }

    @ReactMethod
    fun stop() {
        val app = reactContext.applicationContext
        try {
            app.stopService(Intent(app, CallForegroundService::class.java))
        } catch (_: Throwable) {}
    }

    /**
     * Every mutable field below is touched only inside runnables on this handler, which keeps
     * ringing, ringback and the wake lock free of thread races.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null
    private var proximityLock: PowerManager.WakeLock? = null
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the pending timeout.
     */
    private val ringTimeout = Runnable { ringStop() }

    /**
     * Stores the base in the private preferences file "okey_calls" under "apiBase"; trimEnd drops
     * every trailing slash, so "host/api//" becomes "host/api", and apply writes asynchronously.
     */
    @ReactMethod
    fun configure(apiBase: String) {
        // API adresini sondaki '/' olmadan saklar.
        reactContext.getSharedPreferences("okey_calls", Context.MODE_PRIVATE)
            .edit()
            .putString("apiBase", apiBase.trimEnd('/'))
            .apply()
    }

    @ReactMethod
    fun takeLaunchAction(promise: Promise) {
        val action = pendingLaunch
        // Clearing before the checks delivers an action at most once, and a stale action is
        // discarded as well.
        pendingLaunch = null
        // The age is measured on elapsedRealtime, so wall-clock changes don't matter: an action
        // stamped at 10_000 ms and read at 140_000 ms is 130_000 ms old, over 120_000, and
        // resolves null.
        if (action == null || SystemClock.elapsedRealtime() - action.at > 120_000L) {
            promise.resolve(null)
            return
        }
        val payload = Arguments.createMap().apply {
            putString("action", action.action)
            putString("callId", action.callId)
            putString("callerName", action.callerName)
            putString("callKind", action.callKind)
        }
        promise.resolve(payload)
    }

    @ReactMethod
    fun setCallScreen(on: Boolean) {
        // Without a foreground activity the call silently does nothing; window changes are made on
        // the UI thread.
        val activity = reactContext.currentActivity ?: return
        activity.runOnUiThread {
            showOverLockScreen(activity, on)
        }
    }

    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        // Below API 34 the code treats full-screen intents as allowed and resolves true without
        // asking the system.
        if (Build.VERSION.SDK_INT < 34) {
            promise.resolve(true)
            return
        }
        val manager = reactContext.getSystemService(NotificationManager::class.java)
        // A missing NotificationManager also resolves true.
        promise.resolve(manager?.canUseFullScreenIntent() ?: true)
    }

    @ReactMethod
    fun openFullScreenIntentSettings() {
        // The settings screen exists only from API 34; whether it opened is not reported back to
        // JS.
        if (Build.VERSION.SDK_INT < 34) return
        openSettings(
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${reactContext.packageName}"),
            ),
        )
    }

    @ReactMethod
    fun isRingerSilent(promise: Promise) {
        val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Resolves true for both vibrate and silent modes, and false when no AudioManager is
        // available.
        promise.resolve(audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL)
    }

    @ReactMethod
    fun markCallEnded(callId: String) {
        IncomingCallNotifier.markEnded(reactContext, callId)
    }

    private fun openSettings(intent: Intent): Boolean {
        return try {
            // NEW_TASK is required because the application context is not an Activity; a missing
            // settings screen throws and yields false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Gelen çağrı zili: cihazın zil sesini döngüde çalar, titreşimi başlatır
     * ve 70 sn sonra kendiliğinden durur.
     */
    @ReactMethod
    fun ringStart() {
        IncomingCallNotifier.cancelAll(reactContext)
        main.post {
            // Returning here also skips re-arming the timeout. In vibrate mode the stored ringtone
            // is never playing, so a repeated ringStart restarts vibration and the 70-second
            // timer.
            if (ringtone?.isPlaying == true) return@post
            try {
                // Cihazın seçili zil sesi; yoksa varsayılan zil sesi.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(
                    reactContext,
                    RingtoneManager.TYPE_RINGTONE,
                ) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val rt = RingtoneManager.getRingtone(reactContext, uri)?.also { rt ->
                    rt.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // Looping exists only from API 28; on older devices the ringtone plays once
                    // while vibration keeps repeating.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rt.isLooping = true
                }
                val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Normal mode gives sound and vibration, vibrate mode vibration only, silent mode
                // neither; with no AudioManager the mode is null, so no sound but vibration still
                // starts.
                if (audio?.ringerMode == AudioManager.RINGER_MODE_NORMAL) rt?.play()
                // The ringtone is kept even when not played so ringStop can stop it either way.
                ringtone = rt
                // Titreşim: tam sessiz mod dışında her durumda.
                if (audio?.ringerMode != AudioManager.RINGER_MODE_SILENT) startRingerVibration()
            } catch (_: Throwable) {}
            main.removeCallbacks(ringTimeout)
            // The timeout is re-armed even when the try block threw, so ringStop still runs 70 s
            // later.
            main.postDelayed(ringTimeout, 70_000L)
        }
    }

    @ReactMethod
    fun ringStop() {
        IncomingCallNotifier.cancelAll(reactContext)
        main.post {
            // Removing the timeout first prevents a later redundant ringStop after a manual stop.
            main.removeCallbacks(ringTimeout)
            try { ringtone?.stop() } catch (_: Throwable) {}
            ringtone = null
            stopRingerVibration()
        }
    }

    private fun vibrator(): Vibrator? {
        return try {
            // VibratorManager exists from API 31; older levels use the deprecated
            // VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (reactContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                reactContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun startRingerVibration() {
        try {
            val v = vibrator() ?: return
            val pattern = longArrayOf(0, 700, 900) // [bekle ms][titre ms][bekle ms]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern: 0 ms wait, 700 ms on, 900 ms off, a 1600
                // ms cycle repeated until cancel.
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, 0)
            }
        } catch (_: Throwable) {}
    }

    private fun stopRingerVibration() {
        try {
            vibrator()?.cancel()
        } catch (_: Throwable) {}
    }

    // ── Giden çağrı: çalma sesi (ringback)

    @ReactMethod
    fun ringbackStart() {
        main.post {
            // A non-null tone means ringback is already running, so no second loop is queued.
            if (tone != null) return@post
            // If construction fails, tone stays null and the loop still runs every 4 s doing
            // nothing until ringbackStop.
            tone = try {
                // Volume 70 is on ToneGenerator's 0 to 100 scale, on the voice-call stream.
                ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            } catch (_: Throwable) {
                null
            }
            // Removing before posting ensures only one copy of the loop is queued.
            main.removeCallbacks(ringbackLoop)
            main.post(ringbackLoop)
        }
    }

    @ReactMethod
    fun ringbackStop() {
        main.post {
            main.removeCallbacks(ringbackLoop)
            // release frees the native generator; nulling it lets the next ringbackStart build a
            // fresh one.
            try { tone?.stopTone(); tone?.release() } catch (_: Throwable) {}
            tone = null
        }
    }

    /** Çalma tonunu 4 sn'de bir, 1 sn süreyle çalar. */
    private val ringbackLoop = object : Runnable {
        override fun run() {
            try {
                tone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
            } catch (_: Throwable) {}
            // The loop reposts itself even when startTone throws, so only removeCallbacks in
            // ringbackStop ends it; with a 1000 ms tone every 4000 ms there are 3 s of silence
            // between tones.
            main.postDelayed(this, 4000L)
        }
    }

    @ReactMethod
    fun setKeepScreenOn(on: Boolean) {
        val activity = reactContext.currentActivity ?: return
        activity.runOnUiThread {
            if (on) {
                // The flag holds only while this activity's window is shown.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /** Görüşmede yakınlık sensörüyle ekranı kapatan kilidi alır ya da bırakır. */
    @ReactMethod
    fun setProximity(on: Boolean) {
        main.post {
            try {
                if (on) {
                    // An already held lock is kept rather than acquiring a second one.
                    if (proximityLock?.isHeld == true) return@post
                    val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        ?: return@post
                    // Devices without this wake-lock level get no lock, silently.
                    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        return@post
                    }
                    proximityLock = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "okey:call-proximity",
                    )
                    // Acquired without a timeout, the lock stays held until setProximity(false) or
                    // invalidate.
                    proximityLock?.acquire()
                } else {
                    // Releasing only when held avoids the exception PowerManager throws for an
                    // unheld lock.
                    proximityLock?.takeIf { it.isHeld }?.release()
                    proximityLock = null
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Each call only posts to the handler, so the actual teardown runs after super.invalidate
     * returns.
     */
    override fun invalidate() {
        ringStop()
        ringbackStop()
        setProximity(false)
        super.invalidate()
    }

    companion object {
        const val CHANNEL_INCOMING = "lokal_calls"
        const val CHANNEL_MISSED = "lokal_calls_missed"
        const val CHANNEL_ONGOING = "lokal_call_ongoing"

        /**
         * Volatile makes a write from any thread visible to takeLaunchAction's read.
         */
        @Volatile
        var pendingLaunch: CallLaunchAction? = null

        fun showOverLockScreen(activity: Activity, on: Boolean) {
            // API 27 added per-activity setters; older levels use the equivalent window flags,
            // cleared again when off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on)
                activity.setTurnScreenOn(on)
            } else {
                val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
            }
        }

        /**
         * Channels exist from API 26; only missing ones are created because an app cannot change a
         * channel's sound or importance once it exists.
         */
        fun ensureChannels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_INCOMING) == null) {
                val channel = NotificationChannel(
                    CHANNEL_INCOMING,
                    "Gelen aramalar",
                    NotificationManager.IMPORTANCE_HIGH,
                )
                channel.description = "Sesli ve görüntülü arama geldiğinde çalar"
                // The channel uses the default ringtone URI, unlike ringStart, which prefers the
                // user's actual ringtone.
                channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                channel.enableVibration(true)
                // 0 ms wait, then two cycles of 700 ms on and 900 ms off.
                channel.vibrationPattern = longArrayOf(0, 700, 900, 700, 900)
                manager.createNotificationChannel(channel)
            }
            if (manager.getNotificationChannel(CHANNEL_ONGOING) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ONGOING,
                    "Süren görüşme",
                    NotificationManager.IMPORTANCE_LOW,
                )
                channel.description = "Görüşme sürerken bildirim çubuğunda durur"
                // Null sound and attributes make this channel silent; the missed-call channel
                // below does the same.
                channel.setSound(null, null)
                manager.createNotificationChannel(channel)
            }
            if (manager.getNotificationChannel(CHANNEL_MISSED) == null) {
                val channel = NotificationChannel(
                    CHANNEL_MISSED,
                    "Cevapsız aramalar",
                    NotificationManager.IMPORTANCE_LOW,
                )
                channel.description = "Açamadığın aramalar (sessiz)"
                channel.setSound(null, null)
                manager.createNotificationChannel(channel)
            }
        }
    }
}
