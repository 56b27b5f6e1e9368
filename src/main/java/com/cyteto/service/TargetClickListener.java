/*
 * Routes a click to MainActivity.invokeUpdateCardSecondary for kind 0 or invokeUpdateCardPrimary
 * for any other kind, passing the stored Pair of a String and a no-argument function along with
 * the clicked view.
 */
package com.cyteto.service;

import android.view.View;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TargetClickListener implements View.OnClickListener{
  public final Pair<String, Function0<Unit>> target;
  public final int kind;

  public TargetClickListener(Pair<String, Function0<Unit>> target, int kind){
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (kind){
      case 0:
        MainActivity.invokeUpdateCardSecondary(target, view);
        break;
      default:
        MainActivity.invokeUpdateCardPrimary(target, view);
    }
  }
}
