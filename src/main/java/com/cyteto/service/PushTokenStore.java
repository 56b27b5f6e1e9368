/*
 * Stores and reads back two trimmed strings in one private preferences file; a null passed to
 * either setter is saved as an empty string.
 */
package com.cyteto.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Tiny SharedPreferences cache for the latest FCM token + the CSRF value. */
public final class PushTokenStore {

    private static final String PREFS = "edoor_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_CSRF = "csrf";
    public static final PushTokenStore INSTANCE = new PushTokenStore();

    private PushTokenStore() {}

    public final void setToken(@NonNull final Context ctx, @Nullable final String token) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token == null ? "" : token.trim())
                .apply();
    }

    @Nullable
    public final String getToken(@NonNull final Context ctx) {
        // A missing key and a stored empty string, as left by setToken(null), both come back as
        // null; otherwise the trimmed value is returned.
        final String t = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
        return (t == null || t.trim().isEmpty()) ? null : t.trim();
    }

    public final void setCsrf(@NonNull final Context ctx, @Nullable final String csrf) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CSRF, csrf == null ? "" : csrf.trim())
                .apply();
    }

    @NonNull
    public final String csrf(@NonNull final Context ctx) {
        // Unlike getToken, a blank value is returned as it is, so callers must test for empty text
        // themselves.
        final String c = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CSRF, "");
        return c == null ? "" : c;
    }
}
