/*
 * Lets one object stand in for both an ActivityResultCallback and an OnApplyWindowInsetsListener,
 * binding a MainActivity so its static handlers receive that activity alongside each callback's
 * arguments.
 */
package com.cyteto.service;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * onActivityResult() forwards a picker result; onApplyWindowInsets() forwards insets and returns whatever MainActivity gives back.
 */
public final class MainActivityCallbacks implements ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
  /**
   * Bound once at construction; both callbacks pass it as the first argument.
   */
  public final MainActivity activity;

  public MainActivityCallbacks(MainActivity activity){
    this.activity = activity;
  }

  @Override
  public void onActivityResult(ActivityResult result) {
    MainActivity.onFilePickerResult(activity, result);
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    return MainActivity.onInsetsApplied(activity, view, insets);
  }
}
