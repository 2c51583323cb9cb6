/*
 * Animator resource ids of the PIN keypad flip, from the generated R.
 */
package com.garratro.billet.commonlib;

public final class AnimatorRes {
    public static final int flipOut = R.animator.pin_flip_out;
    public static final int flipIn = R.animator.pin_flip_in;

    private AnimatorRes() {
    }
}
