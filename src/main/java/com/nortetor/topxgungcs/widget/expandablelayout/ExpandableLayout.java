/*
 * Animates a FrameLayout's measured height between zero and its full content height. toggle flips
 * the target state and runs a ValueAnimator from the current fraction to 0 or 1. Each step goes
 * through setExpansion, which stores the fraction, switches visibility, notifies the listener and
 * requests layout. onMeasure then scales the height by that fraction.
 */
package com.nortetor.topxgungcs.widget.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that folds its content away and unfolds it with an animation; it starts folded.
 */
public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        /**
         * Called on every animation step.
         *
         * @param expansionFraction 0 folded .. 1 unfolded
         */
        void onExpansionUpdate(float expansionFraction);
    }

    /**
     * Animation length in milliseconds, as ValueAnimator.setDuration takes it.
     */
    private static final int DURATION = 300;

    /**
     * Current fraction shown, 0 to 1; onMeasure multiplies the content height by it.
     */
    private float expansion = 0;
    private boolean expanded = false;
    private ValueAnimator animator;
    private OnExpansionUpdateListener onExpansionUpdateListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener onExpansionUpdateListener) {
        this.onExpansionUpdateListener = onExpansionUpdateListener;
    }

    /**
     * True while unfolded or unfolding.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        expanded = !expanded;
        // Cancelling the running animator first keeps two animators from writing expansion at
        // once.
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current fraction lets a reversal mid-animation continue from where it
        // is, e.g. from 0.4 back down to 0.
        animator = ValueAnimator.ofFloat(expansion, expanded ? 1 : 0);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setExpansion(float expansion) {
        this.expansion = expansion;
        // Only an exact 0 makes the view GONE, so a folded layout takes no space.
        setVisibility(expansion == 0 ? GONE : VISIBLE);
        if (onExpansionUpdateListener != null) {
            onExpansionUpdateListener.onExpansionUpdate(expansion);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures children at full size, then scales only the height: 200 px of content at
        // expansion 0.5 reports 100 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
