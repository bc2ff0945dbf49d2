/*
 * Hides the reader control's animationView (sets it GONE) when an animation ends. Start, cancel
 * and repeat events are ignored.
 */
package com.quanozo.saassdk;

import android.animation.Animator;
import android.view.View;

class HideAnimationViewListener implements Animator.AnimatorListener {
    ReaderControl2 control;

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The null check matters because reset() clears animationView, which can happen between an
        // animation's start and its end.
        if (control.animationView != null) {
            control.animationView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
