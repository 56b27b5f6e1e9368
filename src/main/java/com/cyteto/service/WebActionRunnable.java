/*
 * Defers running a script on a WebView: kind 0 calls MainActivity.evaluateSafeAreaScript and any
 * other kind evaluateLocationScript, each with the stored view and string.
 */
package com.cyteto.service;

import android.webkit.WebView;

public final class WebActionRunnable implements Runnable{
    public final WebView view;
    public final String url;
    public final int kind;

    public WebActionRunnable(WebView view, String url, int kind){
      this.kind = kind;
      this.view = view;
      this.url = url;
    }

    @Override
    public final void run() {
        switch (kind){
          case 0:
            MainActivity.evaluateSafeAreaScript(view, url);
            break;
          default:
            MainActivity.evaluateLocationScript(view, url);
        }
    }
}
