/*
 * Runs a provider's live tracking as a foreground service. start() sets the provider_live flag and
 * starts it; onStartCommand puts up the ongoing notification and asks the fused provider for
 * high-accuracy fixes about every 5 s, at most every 3 s, delivered on the main looper. Each fix
 * is queued on a single worker thread, and pingLive, which runs there, posts it to the portal and
 * then broadcasts it to the page. Stopping, from the notification or stop(), clears the flag, and
 * onDestroy unregisters the callback and shuts the worker down.
 */
package com.cyteto.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors

/**
 * Foreground service of a provider's live tracking: each location goes to the portal and to the
 * page. Its notification's Stop action ends it.
 */
class ProviderLiveService : Service() {

    /**
     * One thread keeps network calls off the main thread and sends them in the order they were
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * lazy defers creating the client until first use, after the service's context is attached.
     */
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var callback: LocationCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action sends this intent back here. The stop POST is queued
        // before stopping, and onDestroy's shutdown still runs tasks already queued, so it goes
        // out even though the service ends at once.
        if (intent?.action == ACTION_STOP) {
            io.execute { LiveApiClient.stopLive(applicationContext) }
            stop(this)
            return START_NOT_STICKY
        }
        // Every start command, the first or a later one, posts the foreground notification; a
        // service started with startForegroundService must do this promptly or the system ends the
        // app.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        requestUpdates()
        // START_STICKY lets the system recreate the service after a kill with a null intent, which
        // skips the stop check and resumes tracking.
        return START_STICKY
    }

    private fun notification(): android.app.Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.live_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val stopIntent = PendingIntent.getService(
            this, 0, Intent(this, ProviderLiveService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_edoor)
            .setContentTitle(getString(R.string.live_notif_title))
            .setContentText(getString(R.string.live_notif_body))
            .setOngoing(true)
            .addAction(0, getString(R.string.live_notif_stop), stopIntent)
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        // Repeated start commands reach here too; the guard keeps a second callback from being
        // registered.
        if (callback != null) return
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                io.execute(DispatchRunnable(this@ProviderLiveService, 3, loc))
            }
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateIntervalMillis(3000L)
            .build()
        try {
            fusedLocation.requestLocationUpdates(request, cb, mainLooper)
            // Set only after the request succeeds, so a SecurityException from missing location
            // permission leaves callback null and the next start command tries again; until then
            // the notification stays up with no fixes.
            callback = cb
        } catch (_: SecurityException) {
        }
    }

    override fun onDestroy() {
        callback?.let { fusedLocation.removeLocationUpdates(it) }
        callback = null
        // shutdown refuses new tasks but lets queued ones, such as a pending stop POST or last
        // location, finish.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "edoor_live"
        private const val NOTIFICATION_ID = 4201
        private const val ACTION_STOP = "com.cyteto.service.STOP_LIVE"

        fun start(ctx: Context) {
            // The flag is set before the service starts; MainActivity starts the service again on
            // launch while this flag is on.
            LiveTrackingStore.setProviderLive(ctx, true)
            ContextCompat.startForegroundService(ctx, Intent(ctx, ProviderLiveService::class.java))
        }

        fun stop(ctx: Context) {
            LiveTrackingStore.setProviderLive(ctx, false)
            ctx.stopService(Intent(ctx, ProviderLiveService::class.java))
        }

        /** Runs on the service's worker thread. */
        @JvmStatic
        fun pingLive(service: ProviderLiveService, location: Location) {
            // The POST's result is not checked: the page still gets the location when the portal
            // call fails or is skipped for lack of a cookie or CSRF value.
            LiveApiClient.sendLocation(service, location.latitude, location.longitude)
            LocationUpdateBus.postLocation(service, location.latitude, location.longitude, true)
        }
    }
}
