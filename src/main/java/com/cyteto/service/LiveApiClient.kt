package com.cyteto.service

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Tells the portal where a provider is while live tracking runs, and when it ends. Like
 * PushApiClient: the WebView's session cookie and LiveTrackingStore's CSRF value go with each
 * request, and without either nothing is sent. Blocking: call off the main thread.
 */
object LiveApiClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .build()

    fun sendLocation(ctx: Context, lat: Double, lng: Double): Boolean =
        post(ctx, "/api/live/location", JSONObject().put("lat", lat).put("lng", lng))

    fun stopLive(ctx: Context): Boolean = post(ctx, "/api/live/stop", JSONObject())

    /** @return true on HTTP 2xx. */
    private fun post(ctx: Context, path: String, payload: JSONObject): Boolean {
        val origin = Constants.ORIGIN.trimEnd('/')
        val csrf = LiveTrackingStore.csrf(ctx)
        val cookie = CookieManager.getInstance().getCookie(origin)
        if (csrf.isBlank() || cookie.isNullOrBlank()) return false
        val request = Request.Builder()
            .url(origin + path)
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("X-CSRF-TOKEN", csrf)
            .header("X-Requested-With", "EdoorAndroid")
            .header("Cookie", cookie)
            .build()
        return try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }
}
