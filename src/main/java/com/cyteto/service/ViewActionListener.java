/*
 * Routes clicks by kind: 0 opens the update page through AppUpdateChecker with the stored context,
 * and any other kind calls MainActivity's offline-retry handler, which needs that context to be a
 * MainActivity.
 */
package com.cyteto.service;

import android.content.Context;
import android.view.View;

public final class ViewActionListener implements View.OnClickListener {
    public final int kind;
    public final Context context;

    public ViewActionListener(Context context, int kind){
      this.kind = kind;
      this.context = context;
    }

    @Override
    public final void onClick(View view) {
      switch (kind){
        case 0:
          AppUpdateChecker.openUpdatePage(context, view);
          break;
        default:
          MainActivity.onOfflineRetryClicked((MainActivity) context, view);
          break;
      }
    }
}
