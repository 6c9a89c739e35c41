/*
 * Calls CallService through JsHost and checks what the device then shows or does: notifications,
 * ringtone, vibration, ring-back tones, wake lock, window flags and activity launches.
 * JsHost.settle starts and stops CallForegroundService when the module asks, so the ongoing
 * notification appears and goes as on a device. Delays are driven by idling the main looper for
 * whole seconds, which also moves elapsedRealtime forward. setUp clears the static pending launch
 * action and gives the device a playable ringtone at an audible ring volume, so ringing depends
 * only on the ringer mode.
 */
package com.qualalio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.qualalio.example.JsHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private lateinit var host: JsHost
    private lateinit var notifications: NotificationManager
    private lateinit var audio: AudioManager

    @Before
    fun setUp() {
        // pendingLaunch lives in the companion object, so an action left by an earlier test would
        // be handed out here.
        CallServiceModule.pendingLaunch = null
        host = JsHost()
        notifications = host.app.getSystemService(NotificationManager::class.java)!!
        audio = host.app.getSystemService(AudioManager::class.java)!!
        // The device's ringtone: playable media (longer than the 70 s ring) at an audible volume.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), ShadowMediaPlayer.MediaInfo(100_000, 0))
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    /**
     * Read by reflection; it is null whenever the module is not ringing.
     */
    private fun ringtone() = CallServiceModule::class.java.getDeclaredField("ringtone")
        .apply { isAccessible = true }.get(host.modules["CallService"]) as Ringtone?

    private fun vibrating() = shadowOf(host.app.getSystemService(Vibrator::class.java)).isVibrating

    /**
     * Runs everything posted to the main looper within the given seconds, which is how the 70 s
     * ring limit and the 120 s launch window are reached.
     */
    private fun elapse(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // As the push handler posts them: on the incoming channel, tagged with the call id.
    private fun postIncoming(callId: String, id: Int) {
        // The channel must exist before a notification can be posted on it.
        CallServiceModule.ensureChannels(host.app)
        notifications.notify(callId, id, NotificationCompat.Builder(host.app, CallServiceModule.CHANNEL_INCOMING)
            .setSmallIcon(android.R.drawable.sym_call_incoming).build())
    }

    @Test
    fun startShowsTheOngoingCallUntilStop() {
        // The arguments are title, text and video; the module's start request is carried out by
        // JsHost.settle, which runs the service.
        host.call("CallService.start [\"Incoming call\", \"Voice call\", false]")
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals(CallServiceModule.CHANNEL_ONGOING, shown.channelId)
        assertEquals("Incoming call", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Voice call", shown.extras.getString(Notification.EXTRA_TEXT))
        // Stopping destroys the service, and its ongoing notification goes with it.
        host.call("CallService.stop []")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        val video = Intent(host.app, CallForegroundService::class.java).putExtra("video", true)
        // The service is run directly to check that a video call adds the camera type to the
        // microphone type.
        val service = Robolectric.buildService(CallForegroundService::class.java, video).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            service.foregroundServiceType)
    }

    @Test
    fun launchActionIsHandedOutOnceWithin120Seconds() {
        val intent = Intent(host.app, MainActivity::class.java).putExtra("action", "answer").putExtra("callId", "c42")
            .putExtra("callerName", "Ayşe").putExtra("callKind", "video")
        // onCreate records the action from the launching intent.
        val activity = host.launch(intent)
        assertEquals(mapOf("action" to "answer", "callId" to "c42", "callerName" to "Ayşe", "callKind" to "video"),
            host.call("CallService.takeLaunchAction []"))
        // The action is handed out once; the second take finds nothing.
        assertNull(host.call("CallService.takeLaunchAction []"))

        // putExtra changes the same intent, which now says decline and is recorded anew with the
        // current time.
        activity.newIntent(intent.putExtra("action", "decline"))
        elapse(119)
        // 119 s after it was received the action is still inside the 120 s window.
        assertEquals("decline", (host.call("CallService.takeLaunchAction []") as Map<*, *>)["action"])
        activity.newIntent(intent)
        elapse(121)
        // Recorded again and taken 121 s later, the action has expired and null comes back.
        assertNull(host.call("CallService.takeLaunchAction []"))
    }

    @Test
    fun endedCallLosesOnlyItsNotificationAndRingingClearsAll() {
        postIncoming("c1", 1)
        postIncoming("c2", 2)
        host.call("CallService.start [\"Call\", \"\", false]")
        host.call("CallService.markCallEnded [\"c1\"]")
        // c1 goes, while c2 and the ongoing call notification, which has no tag, stay.
        assertEquals(listOf("c2", null), notifications.activeNotifications.map { it.tag })
        host.call("CallService.ringStart []")
        // Ringing clears every incoming-call notification but leaves the ongoing one.
        assertEquals(listOf(CallServiceModule.CHANNEL_ONGOING), notifications.activeNotifications.map { it.notification.channelId })
    }

    @Test
    fun ringFollowsRingerModeAndStopsAfter70Seconds() {
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        host.call("CallService.ringStart []")
        // Silent mode neither plays the ringtone nor vibrates.
        assertEquals(listOf(false, false), listOf(ringtone()?.isPlaying == true, vibrating()))
        host.call("CallService.ringStop []")

        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        host.call("CallService.ringStart []")
        assertEquals(listOf(false, true), listOf(ringtone()?.isPlaying == true, vibrating()))
        host.call("CallService.ringStop []")
        // ringStop ends the vibration that vibrate mode started.
        assertFalse(vibrating())

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        host.call("CallService.ringStart []")
        // In normal mode the ringtone loops and the phone also vibrates.
        assertEquals(listOf(true, true, true), listOf(ringtone()!!.isPlaying, ringtone()!!.isLooping, vibrating()))
        elapse(69)
        assertNotNull(ringtone())
        elapse(1)
        // 69 s keeps the ring; one more second reaches 70 s and the ringtone is released.
        assertNull(ringtone())
    }

    @Test
    fun ringbackRepeatsEveryFourSecondsUntilStopped() {
        host.call("CallService.ringbackStart []")
        host.call("CallService.ringbackStart []")
        elapse(4)
        // Two starts and 4 s give exactly two ring-back tones, so the second start does not add
        // its own repeat.
        assertEquals(List(2) { ToneGenerator.TONE_SUP_RINGTONE }, ShadowToneGenerator.getPlayedTones().map { it.type() })
        host.call("CallService.ringbackStop []")
        elapse(8)
        // After stop, 8 more seconds add no tones.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun proximityLockIsTakenOnceAndReleased() {
        // The shadow reports the proximity level as supported only when told.
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        host.call("CallService.setProximity [true]")
        host.call("CallService.setProximity [true]")
        val lock = ShadowPowerManager.getLatestWakeLock()
        // The second setProximity(true) does not take the lock again: it was acquired once.
        assertEquals(listOf(true, 1), listOf(lock.isHeld, shadowOf(lock).timesHeld))
        host.call("CallService.setProximity [false]")
        assertFalse(lock.isHeld)
    }

    @Test
    fun callScreenAndKeepScreenOnChangeTheCurrentActivity() {
        // The launched activity is the one the module changes.
        val activity = host.launch().get()
        host.call("CallService.setCallScreen [true]")
        host.call("CallService.setKeepScreenOn [true]")
        assertEquals(listOf(true, true), listOf(shadowOf(activity).showWhenLocked, shadowOf(activity).turnScreenOn))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        host.call("CallService.setCallScreen [false]")
        host.call("CallService.setKeepScreenOn [false]")
        assertEquals(listOf(false, false), listOf(shadowOf(activity).showWhenLocked, shadowOf(activity).turnScreenOn))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun ringerSilentMeansAnyModeButNormal() {
        val silent = listOf(AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT)
            .map { audio.ringerMode = it; host.call("CallService.isRingerSilent []") }
        // Only RINGER_MODE_NORMAL counts as not silent.
        assertEquals(listOf(false, true, true), silent)
    }

    @Test
    fun fullScreenIntentPermissionIsAskedOfTheSystem() {
        // The module passes on the system's answer, whatever it is on this SDK.
        assertEquals(notifications.canUseFullScreenIntent(), host.call("CallService.canUseFullScreenIntent []"))
        host.call("CallService.openFullScreenIntentSettings []")
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.action)
        // The settings screen opens for this app's package through a package: data URI.
        assertEquals("package:com.qualalio", opened.dataString)
    }

    @Test
    fun configureStoresTheApiBaseWithoutTrailingSlash() {
        // Both trailing slashes are removed before the base is stored.
        host.call("CallService.configure [\"https://api.test/v1//\"]")
        assertEquals("https://api.test/v1",
            host.app.getSharedPreferences("okey_calls", Context.MODE_PRIVATE).getString("apiBase", null))
    }

    @Test
    fun teardownStopsRingRingbackAndProximity() {
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        host.call("CallService.ringStart []")
        host.call("CallService.ringbackStart []")
        host.call("CallService.setProximity [true]")
        // Teardown invalidates every module, and JsHost.settle then runs what that posted.
        host.teardown()
        elapse(8)
        assertEquals(listOf(null, false, false), listOf(ringtone(), vibrating(), ShadowPowerManager.getLatestWakeLock().isHeld))
        // Only the tone played at ringbackStart counts; the 8 s after teardown add none.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
