/*
 * Binds the views of layout activity_permissions, which the permission gate reads for its step
 * counter, title, description, dots and two buttons. inflate() builds the tree without a parent
 * and the constructor finds each field by id once; a missing id would leave a @NonNull field null,
 * and a root that is not a LinearLayout fails inflate's cast.
 */
package com.cyteto.service.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyteto.service.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/** View binding for layout activity_permissions: one field per view that the code reads. */
public final class ActivityPermissionsBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final LinearLayout permRoot;
    @NonNull public final MaterialCardView permCard;
    @NonNull public final TextView stepIcon;
    @NonNull public final TextView stepCounter;
    @NonNull public final TextView stepTitle;
    @NonNull public final TextView stepDesc;
    @NonNull public final LinearLayout stepDots;
    @NonNull public final MaterialButton btnEnableStep;
    @NonNull public final MaterialButton btnContinue;

    private ActivityPermissionsBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // permRoot is the root itself rather than a lookup, so permRoot and getRoot() return the
        // same view.
        permRoot = rootView;
        permCard = rootView.findViewById(R.id.permCard);
        stepIcon = rootView.findViewById(R.id.stepIcon);
        stepCounter = rootView.findViewById(R.id.stepCounter);
        stepTitle = rootView.findViewById(R.id.stepTitle);
        stepDesc = rootView.findViewById(R.id.stepDesc);
        stepDots = rootView.findViewById(R.id.stepDots);
        btnEnableStep = rootView.findViewById(R.id.btnEnableStep);
        btnContinue = rootView.findViewById(R.id.btnContinue);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
        // The root comes back detached, with no LayoutParams from its layout_ attributes until a
        // container takes it.
        return new ActivityPermissionsBinding((LinearLayout) inflater.inflate(R.layout.activity_permissions, null, false));
    }
}
