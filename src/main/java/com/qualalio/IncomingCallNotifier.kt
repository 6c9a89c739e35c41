package com.qualalio

import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * Incoming-call notifications: the ones on CallServiceModule.CHANNEL_INCOMING, each tagged with
 * its call id by the push handler that posts them.
 */
object IncomingCallNotifier {

    /** Removes the notification of a call that has ended; other calls' stay. */
    fun markEnded(ctx: Context, callId: String) = cancel(ctx) { it.tag == callId }

    fun cancelAll(ctx: Context) = cancel(ctx) { true }

    private fun cancel(ctx: Context, which: (StatusBarNotification) -> Boolean) {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        manager.activeNotifications
            .filter { NotificationCompat.getChannelId(it.notification) == CallServiceModule.CHANNEL_INCOMING && which(it) }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
