package ru.selnevia.android.ui.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slide animations for panels anchored at the bottom of their parent.
 */
public final class AnimatorHelper {

    /**
     * Both directions use the same length, in milliseconds.
     */
    private static final long DURATION = 300; // ms

    private AnimatorHelper() {
    }

    /**
     * Makes the view visible and slides it in from below its own bottom edge.
     */
    public static Animator slideUp(final View view) {
        view.setVisibility(View.VISIBLE);
        float height = heightOf(view);
        // The start offset is set right away, so the view just made visible is not drawn in place
        // for a frame before the animator runs.
        view.setTranslationY(height);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, height, 0f);
        animator.setDuration(DURATION);
        return animator;
    }

    /**
     * Slides the view out downwards; it is GONE (and back in place) when the animation ends.
     */
    public static Animator slideDown(final View view) {
        // The view stays VISIBLE during the slide and only turns GONE at the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, heightOf(view));
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd runs after a cancel too, so a cancelled slide also ends GONE.
                view.setVisibility(View.GONE);
                // Reset so that a later slideUp, or simply setting it VISIBLE, shows the view in
                // place.
                view.setTranslationY(0f);
            }
        });
        return animator;
    }

    /**
     * A view that has been GONE since inflation has no height yet, so it is measured first.
     */
    private static float heightOf(View view) {
        int height = view.getHeight();
        // A height of 0 means the view has not been laid out yet.
        if (height == 0) {
            // The width is capped at the parent's, so wrapped text is measured at the height it
            // will really take. Without a parent width, the width is left unconstrained.
            int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
            view.measure(width > 0
                            ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        }
        return height;
    }
}
