/*
 * Posts one tray notification per call on the high-importance messages channel, each with its own
 * id, whose tap carries openAdmin to MainActivity and which clears itself once tapped. The channel
 * is created on every call; creating a channel that already exists is allowed, so later calls keep
 * using the same one.
 */
package com.cyteto.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger

/** Posts the portal's messages as tray notifications; a tap opens MainActivity. */
object EdoorTrayNotifications {
    private const val CHANNEL = "edoor_messages"
    /**
     * incrementAndGet gives 1001 to the first notification, 1002 to the next and so on, and
     * overlapping calls from different threads still get distinct ids.
     */
    private val nextId = AtomicInteger(1000)

    fun show(ctx: Context, title: String, body: String, openAdmin: Boolean) {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.notif_channel_messages), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = ctx.getString(R.string.notif_channel_messages_desc) }
        )
        val id = nextId.incrementAndGet()
        // MainActivity opens the admin dashboard when openAdmin is true, else the customer page.
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("openAdmin", openAdmin)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id doubles as request code: equal intents under one request code would share a
        // single PendingIntent, and FLAG_UPDATE_CURRENT would then rewrite the openAdmin extra of
        // notifications already shown.
        val tap = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_edoor)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // A distinct id per call keeps each notification from replacing the one before it.
        manager.notify(id, notification)
    }
}
