/*
 * The RelativeLayout at the root of the sign-in screens and of the activity's fragment container.
 * Its static helpers put a fragment into a container: setFragment moves forward, returnFragment
 * moves back, each with its own transition.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class CustomFragmentContainerRelative extends RelativeLayout {

    public CustomFragmentContainerRelative(Context context) {
        super(context);
    }

    public CustomFragmentContainerRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFragmentContainerRelative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the container's fragment; forward picks a fade, otherwise the backward slide.
     */
    public static void setFragment(int containerId, FragmentManager fm, Fragment fragment, boolean forward) {
        if (forward) {
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(containerId, fragment)
                    .commitAllowingStateLoss();
        } else {
            returnFragment(containerId, fm, fragment);
        }
    }

    /** Shows the fragment with the forward fade and keeps the previous one on the back stack. */
    public static void setFragment(int containerId, FragmentManager fm, Fragment fragment) {
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** Replaces the container's fragment without a back-stack entry, like setFragment. */
    public static void replaceFragment(int containerId, FragmentManager fm, Fragment fragment, boolean forward) {
        setFragment(containerId, fm, fragment, forward);
    }

    public static void returnFragment(int containerId, FragmentManager fm, Fragment fragment) {
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }
}
