/*
 * Binds the views of layout activity_splash, whose root is a FrameLayout rather than a
 * LinearLayout. inflate() builds the tree without a parent, then the constructor finds each field
 * by id once; a missing id leaves a @NonNull field null, and a root of another type fails the
 * cast.
 */
package com.cyteto.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyteto.service.R;

/** View binding for layout activity_splash: one field per view that the code reads. */
public final class ActivitySplashBinding {
    @NonNull private final FrameLayout rootView;
    @NonNull public final View splashGlow;
    @NonNull public final FrameLayout splashLogoWrap;
    @NonNull public final TextView splashTitle;
    @NonNull public final TextView splashTagline;
    @NonNull public final TextView splashSub;
    @NonNull public final ProgressBar splashProgress;
    @NonNull public final LinearLayout splashContent;

    /**
     * Each lookup searches the root's whole subtree, so how deeply these views are nested in the
     * layout does not matter.
     */
    private ActivitySplashBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        splashGlow = rootView.findViewById(R.id.splashGlow);
        splashLogoWrap = rootView.findViewById(R.id.splashLogoWrap);
        splashTitle = rootView.findViewById(R.id.splashTitle);
        splashTagline = rootView.findViewById(R.id.splashTagline);
        splashSub = rootView.findViewById(R.id.splashSub);
        splashProgress = rootView.findViewById(R.id.splashProgress);
        splashContent = rootView.findViewById(R.id.splashContent);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached root; it gets its size only from the container it is later added to.
        return new ActivitySplashBinding((FrameLayout) inflater.inflate(R.layout.activity_splash, null, false));
    }
}
