/*
 * A LinearLayout that starts collapsed (height 0 in the layout) and opens to its content's height
 * with a short animation when expand is called.
 */
package com.garratro.billet.commonlib.control;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Grows from the current height to the measured content height, then leaves the height at
     * wrap content.
     */
    public void expand() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                getWidth() > 0 ? getWidth() : ((View) getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int target = getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(getHeight(), target);
        animator.setDuration(250);
        animator.addUpdateListener(a -> {
            getLayoutParams().height = (int) a.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                requestLayout();
            }
        });
        animator.start();
    }
}
