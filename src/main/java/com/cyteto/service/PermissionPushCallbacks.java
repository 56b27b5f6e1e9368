package com.cyteto.service;

import android.content.Context;

import java.util.Map;

/**
 * One object serving two callback interfaces. a() needs context to be a PermissionGateActivity;
 * b() forwards the task unchanged.
 */
public final class PermissionPushCallbacks implements b1.d_2, b.c_2{
  public final Context context;
  public PermissionPushCallbacks(Context context){
    this.context = context;
  }
  
  @Override
  public void a(Object result) {
    // Unchecked cast: the map's entries are not checked here, so a wrong value type fails later,
    // where it is read.
    PermissionGateActivity.onPermissionsResult((PermissionGateActivity)context, (Map<String, Boolean>)result);
  }
  
  @Override
  public void b(b1.i_2 task) {
    EdoorPushRegistrar.onTokenFetched(context, task);
  }
  
}
