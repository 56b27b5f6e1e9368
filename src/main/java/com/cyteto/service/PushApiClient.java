package com.cyteto.service;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the FCM token to the backend's push endpoint with the WebView session cookie
 * (read from {@link android.webkit.CookieManager}) and the stored CSRF token. An OkHttp
 * request built from scratch has no cookie jar, so these headers are attached by hand.
 */
public final class PushApiClient {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final PushApiClient INSTANCE = new PushApiClient();

    /**
     * One client for every call so connections are pooled and reused; the 20 s connect and read
     * limits cap how long a stalled backend can block the caller.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .build();

    private static final MediaType json = MediaType.Companion.get("application/json; charset=utf-8");

    private PushApiClient() {}

    /** @return true on HTTP 2xx. */
    public final boolean registerToken(@NonNull final Context ctx, @NonNull final String token) {
        // Origin without trailing slashes
        final String origin = Constants.ORIGIN.replaceAll("/+$", "");
        // Both values are required. csrf() never returns null, so only blank needs checking there,
        // while getCookie can return null when the origin has no cookies.
        final String csrf = PushTokenStore.INSTANCE.csrf(ctx);
        final String cookie = CookieManager.getInstance().getCookie(origin);
        // With no session cookie or CSRF value no request is sent and the call reports failure.
        if (csrf.trim().isEmpty() || cookie == null || cookie.trim().isEmpty()) return false;

        final JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
            payload.put("platform", "android");
        } catch (final JSONException e) {
            // Keys are non-null literals, so this is not expected to run; it only turns the
            // checked exception into an unchecked one.
            throw new RuntimeException(e);
        }
        final RequestBody body = RequestBody.Companion.create(payload.toString(), json);
        final Request request = new Request.Builder()
                .url(origin + "/api/push/register")
                .post(body)
                .header("Content-Type", "application/json")
                .header("X-CSRF-TOKEN", csrf)
                .header("X-Requested-With", "EdoorAndroid")
                .header("Cookie", cookie)
                .build();

        // execute() is blocking. Called on the main thread, Android throws
        // NetworkOnMainThreadException, which is caught below and silently returns false. The
        // response is closed by try-with-resources.
        try (final Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (final Exception ignored) {
            return false;
        }
    }
}
