/*
 * Defers one of two EdoorPushRegistrar calls with a fixed context and token: kind 0 runs
 * registerToken, any other kind runs pushTokenToServer.
 */
package com.cyteto.service;

import android.content.Context;

public final class PushRegistrarRunnable implements Runnable{
  public final Context context;
  public final String token;
  public final int kind;
  public PushRegistrarRunnable(int kind, Context context, String token){
    this.kind = kind;
    this.context = context;
    this.token = token;
  }
  
  @Override
  public final void run() {
    switch (kind){
      case 0:
        EdoorPushRegistrar.registerToken(context, token);
        break;
      default:
        EdoorPushRegistrar.pushTokenToServer(context, token);
    }
  }
}
