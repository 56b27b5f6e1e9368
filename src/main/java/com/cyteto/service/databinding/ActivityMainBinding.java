/*
 * Binds the views of layout activity_main: inflate() builds the view tree without a parent, and
 * the private constructor looks up each field by id once, so every later access is a plain field
 * read. The @NonNull marks hold only if each id exists in the layout, since findViewById returns
 * null for a missing one, and inflate's cast needs the layout's root to be a LinearLayout.
 * getRoot() is the view to pass to setContentView.
 */
package com.cyteto.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyteto.service.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/** View binding for layout activity_main: one field per view that the code reads. */
public final class ActivityMainBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final WebView webView;
    @NonNull public final LinearProgressIndicator progress;
    @NonNull public final View statusBarBg;
    @NonNull public final View navBarBg;
    @NonNull public final LinearLayout offlineView;
    @NonNull public final TextView offlineSubtitle;
    @NonNull public final MaterialButton offlineRetryBtn;
    @NonNull public final MaterialCardView updateCard;
    @NonNull public final TextView updateTitle;
    @NonNull public final TextView updateSubtitle;
    @NonNull public final LinearProgressIndicator updateProgress;
    @NonNull public final MaterialButton updateBtn;
    @NonNull public final MaterialButton updateDismissBtn;

    /**
     * Fields are final and set only here, so a view swapped into the tree later is not picked up.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        webView = rootView.findViewById(R.id.webView);
        progress = rootView.findViewById(R.id.progress);
        statusBarBg = rootView.findViewById(R.id.statusBarBg);
        navBarBg = rootView.findViewById(R.id.navBarBg);
        offlineView = rootView.findViewById(R.id.offlineView);
        offlineSubtitle = rootView.findViewById(R.id.offlineSubtitle);
        offlineRetryBtn = rootView.findViewById(R.id.offlineRetryBtn);
        updateCard = rootView.findViewById(R.id.updateCard);
        updateTitle = rootView.findViewById(R.id.updateTitle);
        updateSubtitle = rootView.findViewById(R.id.updateSubtitle);
        updateProgress = rootView.findViewById(R.id.updateProgress);
        updateBtn = rootView.findViewById(R.id.updateBtn);
        updateDismissBtn = rootView.findViewById(R.id.updateDismissBtn);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and attachToRoot false the root comes back detached, and its own layout_
        // attributes get no LayoutParams until a container takes it.
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
