/*
 * A short message shown at the bottom of the screen over the view tree that holds the anchor
 * (a Material Snackbar); the duration is one of Snackbar's LENGTH_ values.
 */
package com.garratro.billet.commonlib.control;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class MessageBar2 {

    private MessageBar2() {
    }

    public static Snackbar make(View anchor, CharSequence text, int duration) {
        return Snackbar.make(anchor, text, duration);
    }
}
