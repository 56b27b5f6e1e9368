/*
 * Plays a staged entrance animation and then, after a fixed delay, fades the content out and opens
 * either the main screen or the permission gate. onCreate sets a starting value on each view,
 * starts a progress fill and a glow, then the logo, whose end action starts the text; a delayed
 * callback posted on the root calls exitSplash. The navigated flag, also set in onDestroy, lets
 * exitSplash run at most once and stops it after teardown, and the final hop happens in
 * launchNextScreen through an ActionRunnable of kind 3.
 */
package com.cyteto.service;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.cyteto.service.databinding.ActivitySplashBinding;

/** App splash; routes to the permission gate or the main screen. */
public final class SplashActivity extends AppCompatActivity {

    /**
     * One cubic Bezier curve shared by every animation here; control points (0.2, 0.85) and (0.25,
     * 1) make motion start fast and settle slowly.
     */
    private final PathInterpolator ease = new PathInterpolator(0.2f, 0.85f, 0.25f, 1f);
    /**
     * Set when the exit begins and in onDestroy, so a delayed exit that fires after either does
     * nothing.
     */
    private boolean navigated;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars; turning light appearance off below keeps the bar
        // icons light-coloured.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The compat controller picks the window insets controller for the running API level
        final WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        final ActivitySplashBinding b = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());

        // Start state before the entrance animations
        b.splashGlow.setAlpha(0f);
        b.splashGlow.setScaleX(0.7f);
        b.splashGlow.setScaleY(0.7f);
        b.splashLogoWrap.setAlpha(0f);
        b.splashLogoWrap.setScaleX(0.55f);
        b.splashLogoWrap.setScaleY(0.55f);
        b.splashTitle.setAlpha(0f);
        b.splashTitle.setTranslationY(36f);
        b.splashTagline.setAlpha(0f);
        b.splashTagline.setTranslationY(24f);
        b.splashSub.setAlpha(0f);
        b.splashSub.setTranslationY(18f);

        // Progress bar fills from 0 to 100
        b.splashProgress.setVisibility(View.VISIBLE);
        b.splashProgress.setProgress(0);
        final ObjectAnimator progressAnim = ObjectAnimator.ofInt(b.splashProgress, "progress", 0, 100);
        // Progress runs 2600 ms, ending 300 ms before the 2900 ms exit callback, so the bar reads
        // full when the fade starts.
        progressAnim.setDuration(2600);
        progressAnim.setInterpolator(ease);
        progressAnim.start();

        // Stagger: glow → logo → text
        b.splashGlow.animate().alpha(0.5f).scaleX(1f).scaleY(1f)
                .setDuration(1200).setInterpolator(ease).start();

        // The logo starts 120 ms in and lasts 780 ms, so the text begins about 900 ms after launch
        // and finishes within 200 + 520 = 720 ms more, near 1620 ms, well before the exit.
        b.splashLogoWrap.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(120)
                .setDuration(780)
                .setInterpolator(ease)
                .withEndAction(new Runnable() { @Override public void run() { animateText(b); } })
                .start();

        // Navigate after splash duration
        b.getRoot().postDelayed(new Runnable() {
            // exitSplash still checks isFinishing, because the activity may already be closing,
            // for example after a back press, when this fires.
            @Override public void run() { exitSplash(b); }
        }, 2900L);
    }

    private void animateText(@NonNull final ActivitySplashBinding b) {
        b.splashTitle.animate().alpha(1f).translationY(0f)
                .setDuration(520).setInterpolator(ease).start();

        b.splashTagline.animate().alpha(1f).translationY(0f)
                .setStartDelay(100).setDuration(520).setInterpolator(ease).start();

        b.splashSub.animate().alpha(0.9f).translationY(0f)
                .setStartDelay(200).setDuration(520).setInterpolator(ease).start();
    }

    private void exitSplash(@NonNull final ActivitySplashBinding b) {
        if (navigated || isFinishing()) return;
        navigated = true;
        // Content shrinks to 96% while fading over 280 ms; the next screen opens only in the end
        // action.
        b.splashContent.animate()
                .alpha(0f).scaleX(0.96f).scaleY(0.96f)
                .setDuration(280)
                .setInterpolator(ease)
                .withEndAction(new ActionRunnable(3, SplashActivity.this))
                .start();
    }

    /**
     * allGranted decides the route: MainActivity when every permission is granted, otherwise
     * PermissionGateActivity; finish() after startActivity drops the splash from the back stack,
     * and the fade pair replaces the default transition.
     */
    public static void launchNextScreen(final SplashActivity activity) {
        final Intent next =
                PermissionGateActivity.Companion.allGranted(activity)
                        ? new Intent(activity, MainActivity.class)
                        : new Intent(activity, PermissionGateActivity.class);
        activity.startActivity(next);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    @Override
    public void onDestroy() {
        navigated = true;
        super.onDestroy();
    }
}
