/*
 * The fingerprint icon on the PIN check screen: visible while a fingerprint is awaited, shaking
 * and tinted red for a moment after a failed touch.
 */
package com.garratro.billet.finger;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public class FingerPrintView extends AppCompatImageView {
    private boolean listening;

    public FingerPrintView(Context context) {
        super(context);
    }

    public FingerPrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerPrintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startListening() {
        listening = true;
        clearColorFilter();
    }

    public void stopListening() {
        listening = false;
        clearAnimation();
    }

    /** Shakes the icon in red; the tint is cleared after 800 ms while still listening. */
    public void showError() {
        setColorFilter(Color.RED);
        TranslateAnimation shake = new TranslateAnimation(-12f, 12f, 0f, 0f);
        shake.setDuration(60);
        shake.setRepeatCount(5);
        shake.setRepeatMode(TranslateAnimation.REVERSE);
        startAnimation(shake);
        postDelayed(() -> {
            if (listening) {
                clearColorFilter();
            }
        }, 800);
    }

    /** Stops listening for good, before the view is dropped. */
    public void release() {
        stopListening();
        setImageDrawable(null);
    }
}
