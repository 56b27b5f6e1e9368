package com.cyteto.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the push service's token and registers it with the portal (PushApiClient). Storing and
 * posting run on one worker thread, never on the main thread.
 */
public final class EdoorPushRegistrar {

    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    private EdoorPushRegistrar() {}

    /** Asks the push service for the current token; onTokenFetched receives it. */
    public static void syncTokenWithServer(@NonNull final Context ctx) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PermissionPushCallbacks(ctx));
    }

    public static void onTokenFetched(@NonNull final Context ctx, @NonNull final Task<String> task) {
        if (!task.isSuccessful()) return;
        final String token = task.getResult();
        if (token == null || token.trim().isEmpty()) return;
        io.execute(new PushRegistrarRunnable(0, ctx.getApplicationContext(), token));
    }

    /** Stores the token, then queues its registration with the portal. */
    public static void registerToken(@NonNull final Context ctx, @NonNull final String token) {
        PushTokenStore.INSTANCE.setToken(ctx, token);
        io.execute(new PushRegistrarRunnable(1, ctx, token));
    }

    /** Blocking POST; runs on the worker thread. */
    public static void pushTokenToServer(@NonNull final Context ctx, @NonNull final String token) {
        PushApiClient.INSTANCE.registerToken(ctx, token);
    }
}
