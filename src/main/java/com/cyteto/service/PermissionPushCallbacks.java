package com.cyteto.service;

import android.content.Context;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

/**
 * One object serving two callback interfaces. onActivityResult() needs context to be a
 * PermissionGateActivity; onComplete() forwards the task unchanged.
 */
public final class PermissionPushCallbacks implements OnCompleteListener<String>, ActivityResultCallback<Map<String, Boolean>>{
  public final Context context;
  public PermissionPushCallbacks(Context context){
    this.context = context;
  }
  
  @Override
  public void onActivityResult(Map<String, Boolean> result) {
    PermissionGateActivity.onPermissionsResult((PermissionGateActivity)context, result);
  }
  
  @Override
  public void onComplete(Task<String> task) {
    EdoorPushRegistrar.onTokenFetched(context, task);
  }
  
}
