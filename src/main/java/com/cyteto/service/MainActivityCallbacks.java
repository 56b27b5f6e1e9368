package com.cyteto.service;

import M.w0;

import android.view.View;

/**
 * a() forwards a picker result; k() forwards insets and returns whatever MainActivity gives back.
 */
public final class MainActivityCallbacks implements b.c_2, M.u_2 {
  public final MainActivity activity;

  public MainActivityCallbacks(MainActivity activity){
    this.activity = activity;
  }

  @Override
  public void a(Object result) {
    MainActivity.onFilePickerResult(activity, (b.b_2) result);
  }

  @Override
  public w0 k(View view, w0 insets) {
    return MainActivity.onInsetsApplied(activity, view, insets);
  }
}
