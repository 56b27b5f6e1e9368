package com.cyteto.service;

/**
 * Maps kind 0 to 13 to one no-argument call each; any other value runs the network retry. Codes
 * are positional, so renumbering changes behaviour for every caller that stores a code.
 */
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
      case 0: MainActivity.NativeBridge.runStartCustomerLocation(activity); break;
      case 1: MainActivity.NativeBridge.runRefreshSystemBars(activity); break;
      case 2: MainActivity.NativeBridge.runShareApk(activity); break;
      case 3: MainActivity.NativeBridge.runStopCustomerLocation(activity); break;
      case 4: MainActivity.NativeBridge.runOpenPlayStoreReview(activity); break;
      case 5: MainActivity.NativeBridge.runStopLiveTracking(activity); break;
      case 6: MainActivity.NativeBridge.runStartAppUpdate(activity); break;
      case 7: MainActivity.NativeBridge.runStopLiveApi(activity); break;
      case 8: MainActivity.NativeBridge.runShareAndroidApp(activity); break;
      // Cases 9 and 10 go to AppUpdater, and 11 to 13 to MainActivity directly, rather than
      // through NativeBridge.
      case 9: AppUpdater.notifyUpToDate(activity); break;
      case 10: AppUpdater.prepareShare(activity); break;
      case 11: MainActivity.runRetryLoad(activity); break;
      case 12: MainActivity.runResumeScripts(activity); break;
      case 13: MainActivity.runShowUpdateUpToDate(activity); break;
      default: MainActivity$registerNetworkWatcher$cb$1.runNetworkAvailableRetry(activity);
    }
  }
}
