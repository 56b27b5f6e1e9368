/*
 * Maps an int kind to one of fifteen static actions that each take only a MainActivity, so work on
 * that activity can be posted or scheduled as a plain Runnable.
 */
package com.cyteto.service;

public final class MainNativeRunnable implements Runnable{
  public final MainActivity activity;
  public final int kind;

  public MainNativeRunnable(MainActivity activity, int kind){
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (kind){
      // The same activity instance reaches every handler, and this object holds a strong reference
      // to it until the runnable itself is released.
      case 0: MainActivity.runStartCustomerLocation(activity); break;
      case 1: MainActivity.runRefreshSystemBars(activity); break;
      case 2: MainActivity.runShareApk(activity); break;
      case 3: MainActivity.runStopCustomerLocation(activity); break;
      case 4: MainActivity.runOpenPlayStoreReview(activity); break;
      case 5: MainActivity.runStopLiveTracking(activity); break;
      case 6: MainActivity.runStartAppUpdate(activity); break;
      case 7: MainActivity.runStopLiveApi(activity); break;
      case 8: MainActivity.runShareAndroidApp(activity); break;
      // Cases 9 and 10 go to AppUpdater; all others to MainActivity, 0 to 8 for its NativeBridge,
      // which as an inner class holds no statics.
      case 9: AppUpdater.notifyUpToDate(activity); break;
      case 10: AppUpdater.prepareShare(activity); break;
      case 11: MainActivity.runRetryLoad(activity); break;
      case 12: MainActivity.runResumeScripts(activity); break;
      case 13: MainActivity.runHideUpdateCard(activity); break;
      // Kind is not range-checked: 14 or any unlisted value, negatives included, runs the
      // network-available retry.
      default: MainActivity.runNetworkAvailableRetry(activity);
    }
  }
}
