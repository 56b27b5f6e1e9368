/*
 * Wraps one deferred call in a Runnable: kind selects which static handler runs, and target is
 * cast to that handler's parameter type, so kind and target must be chosen together.
 */
package com.cyteto.service;

import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import java.io.File;

public final class ActionRunnable implements Runnable{
    public final Object target;
    public final int kind;

    public ActionRunnable(int kind, Object target){
        this.kind = kind;
        this.target = target;
    }

    public final void run() {
        switch (kind) {
            case 0:
                AppUpdateChecker.hideCard((MaterialCardView) target);
                break;
            case 1:
                AppUpdater.setPendingApk((File) target);
                break;
            case 2:
                MainActivity.hideOfflineOverlay((LinearLayout) target);
                break;
            // Every kind above 2 lands here; SplashActivity posts kind 3 with itself as target.
            default:
                SplashActivity.launchNextScreen((SplashActivity) target);
                break;
        }
    }
}
