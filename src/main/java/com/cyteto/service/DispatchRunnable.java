/*
 * Defers a two-argument static call into updater, messaging, live-location or theme code: kind
 * selects the receiver, and target and arg are cast to that method's parameter types when run()
 * executes.
 */
package com.cyteto.service;

import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;

import com.google.android.material.card.MaterialCardView;

import java.io.File;

public final class DispatchRunnable implements Runnable{
    public final Object target;
    public final Object arg;
    public final int kind;

    /**
     * Parameter order is (target, kind, arg), unlike the other runnables here, which put kind
     * first or last.
     */
    public DispatchRunnable(Object target, int kind, Object arg){
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind){
            case 0:
                AppUpdateChecker.checkNowDefault((Context) target, (MaterialCardView) arg);
                break;
            case 1:
                AppUpdater.installDownloaded((File) target, (MainActivity) arg);
                break;
            case 2:
                EdoorMessagingService.forwardNewToken((EdoorMessagingService) target, (String) arg);
                break;
            case 3:
                ProviderLiveService.pingLive((ProviderLiveService) target, (Location) arg);
                break;
            // Kinds above 3 run this case, where arg is itself a Runnable handed on to
            // ThemeTransition.
            default:
                ThemeTransition.postOnNextFrame((ViewGroup) target, (Runnable) arg);
                break;
        }
    }
}
