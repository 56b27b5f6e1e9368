/*
 * Wraps one location fix in a broadcast intent keyed by ACTION; ProviderLiveService sends provider
 * as true, and the page later gets that flag as the third argument of onNativeLocation.
 */
package com.cyteto.service

import android.content.Context
import android.content.Intent

/** Hands a location to MainActivity's locationReceiver, within the app only. */
object LocationUpdateBus {
    const val ACTION = "com.cyteto.service.LOCATION_UPDATE"

    fun postLocation(ctx: Context, lat: Double, lng: Double, provider: Boolean) {
        // setPackage limits delivery to receivers in this app's own package, so other installed
        // apps never see the coordinates.
        ctx.sendBroadcast(
            Intent(ACTION).setPackage(ctx.packageName)
                .putExtra("lat", lat)
                .putExtra("lng", lng)
                .putExtra("provider", provider)
        )
    }
}
