/*
 * Carries an exception back to a MainActivity so that AppUpdater reports it as an update failure
 * for kind 0 or as a share failure for any other kind.
 */
package com.cyteto.service;

public final class ErrorRunnable implements Runnable{

  public final MainActivity activity;
  public final Exception error;
  public final int kind;

  public ErrorRunnable(MainActivity activity, Exception error, int kind){
    this.kind = kind;
    this.activity = activity;
    this.error = error;
  }

  @Override
  public final void run() {
    switch (kind){
      case 0:
        AppUpdater.reportUpdateError(activity, error);
        break;
      default:
        AppUpdater.reportShareError(activity, error);
    }
  }
}
