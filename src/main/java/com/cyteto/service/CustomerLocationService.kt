package com.cyteto.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** The customer's background location service; the app now only stops it (MainActivity shares in-app). */
class CustomerLocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CustomerLocationService::class.java))
        }
    }
}
