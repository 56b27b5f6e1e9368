/*
 * Keeps live-tracking state in the private preferences file edoor_live: the CSRF value that
 * LiveApiClient sends, the provider and customer flags, and the last customer location. Writes use
 * apply(), which updates memory at once and the disk later, so a read right after a write already
 * sees the new value.
 */
package com.cyteto.service

import android.content.Context

/** SharedPreferences for live tracking: its CSRF value, the two tracking flags and the last customer location. */
object LiveTrackingStore {
    private const val PREFS = "edoor_live"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A null value is stored as empty, which LiveApiClient treats as no CSRF value and then sends
     * nothing.
     */
    fun setCsrf(ctx: Context, csrf: String?) =
        prefs(ctx).edit().putString("csrf", csrf?.trim().orEmpty()).apply()

    fun csrf(ctx: Context): String = prefs(ctx).getString("csrf", "").orEmpty()

    fun setProviderLive(ctx: Context, live: Boolean) = prefs(ctx).edit().putBoolean("provider_live", live).apply()

    /**
     * Both flags read false until first set.
     */
    fun isProviderLive(ctx: Context): Boolean = prefs(ctx).getBoolean("provider_live", false)

    fun setCustomerLocation(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("customer_location", on).apply()

    fun isCustomerLocation(ctx: Context): Boolean = prefs(ctx).getBoolean("customer_location", false)

    // Stored as raw bits, so a Double round-trips exactly.
    fun setLastCustomerLocation(ctx: Context, lat: Double, lng: Double) = prefs(ctx).edit()
        .putLong("last_lat", lat.toRawBits())
        .putLong("last_lng", lng.toRawBits())
        .apply()

    fun lastCustomerLocation(ctx: Context): Pair<Double, Double>? {
        val p = prefs(ctx)
        // Null until both coordinates have been saved; the 0L defaults below are never reached,
        // because both keys were just checked.
        if (!p.contains("last_lat") || !p.contains("last_lng")) return null
        return Double.fromBits(p.getLong("last_lat", 0L)) to Double.fromBits(p.getLong("last_lng", 0L))
    }
}
