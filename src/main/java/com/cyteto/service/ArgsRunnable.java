/*
 * Defers a three-argument static call: kind picks the handler, and target, arg1 and arg2 are cast
 * to that handler's parameter types only when run() executes, not when the object is built.
 */
package com.cyteto.service;

import android.content.Context;

import com.google.android.material.card.MaterialCardView;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ArgsRunnable implements Runnable {

  public final Object target;
  public final Object arg1;
  public final Object arg2;
  public final int kind;

  public ArgsRunnable(Object target, Object arg1, Object arg2, int kind){
    this.kind = kind;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void run() {
    switch (kind){
      case 0:
        AppUpdateChecker.showCardOnUi((Context) target, (MaterialCardView) arg1, (AppUpdateChecker.UpdateInfo) arg2);
        break;
      case 1:
        MainActivity.runShowTrayNotification((MainActivity) target, (String) arg1, (String) arg2);
        break;
      case 2:
        AppUpdater.showShareSheet((MainActivity) target, (File) arg1, (String) arg2);
        break;
      // Kinds other than 0 to 2 land here; the cast to Function0<Unit> checks only Function0
      // itself, since generic type arguments are erased at runtime.
      default:
        PermissionGateActivity.onStepFadedOut((Function0<Unit>) target, (MaterialCardView) arg1, (PermissionGateActivity) arg2);
    }
  }
}
