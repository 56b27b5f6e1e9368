/*
 * Captures a context, a card and update info at construction so that a click can hand all three,
 * plus the clicked view, to AppUpdateChecker.dismissCard.
 */
package com.cyteto.service;

import android.content.Context;
import android.view.View;

import com.google.android.material.card.MaterialCardView;

public final class UpdateCardClickListener implements View.OnClickListener{
  public final AppUpdateChecker.UpdateInfo updateInfo;
  public final Context context;
  public final MaterialCardView card;
  public UpdateCardClickListener(Context context, MaterialCardView card, AppUpdateChecker.UpdateInfo updateInfo){
    this.context = context;
    this.updateInfo = updateInfo;
    this.card = card;
  }
  
  @Override
  public final void onClick(View view) {
    AppUpdateChecker.dismissCard(context, updateInfo, card, view);
  }
}
